/*
 * Turns one of two int fields, or a cached string, into a string on the first resolve call; from
 * then on it always returns that cached string.
 */
package unnamed;

/**
 * 延迟字符串值
 * <p>
 * 首次取值后结果会缓存为字符串
 */
public class LazyValue {
    /**
     * 0:取整形值
     * <p>
     * 1:取另一个整形值
     * <p>
     * 2:字符串值:取值后总是会直接返回这个
     */
    int state;

    /**
     * 整形值
     */
    volatile int intValue;
    volatile int otherValue;

    /**
     * 取值结果(最终一定是字符串)
     */
    volatile String cachedText;


    /**
     * The state picks the source; any state other than 0, 1 or 2 yields the empty string. Either
     * way the result is cached, so with state 0 and intValue 5, later calls return "5" even if
     * intValue changes.
     */
    public String resolve() {
        String name = "";

        if (state == 0) {
            name += intValue;
        } else if (state == 1) {
            name += otherValue;
        } else if (state == 2) {
            name += cachedText;
        }
        state = 2;
        cachedText = name;
        return name;
    }

}
