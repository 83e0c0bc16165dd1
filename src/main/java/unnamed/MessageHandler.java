package unnamed;

/**
 * 脚本命令的接收者：脚本以 "名字.命令" 调用注册在该名字下的处理者。
 */
public interface MessageHandler {
    void handle(GameWorld world, String cmd);
}
