package game.script;

/**
 * 脚本事件监听器接口。用于从脚本上下文接收事件通知。
 */
public interface ScriptListener {

    /**
     * 处理脚本事件。
     *
     * @param event 事件来源的脚本上下文
     */
    void handle(ScriptContext event);
}
