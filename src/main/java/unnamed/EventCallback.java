/*
 * One callback method receiving an event type, three ints, text and data.
 */
package unnamed;

public interface EventCallback {
	void handle(int type,int value1,int value2,int value3,String text,Object data);
}
