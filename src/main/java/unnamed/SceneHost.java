package unnamed;

/**
 * 场景的宿主：场景结束时以 onEvent(1) 通知。
 */
public interface SceneHost {
    void onEvent(int code);
}
