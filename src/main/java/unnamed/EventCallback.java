package unnamed;

public interface EventCallback {
	void onEvent(int type,int value1,int value2,int value3,String text,Object data);
}
