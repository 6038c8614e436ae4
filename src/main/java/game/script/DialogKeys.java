package game.script;

/** 对话系统键定义接口。 */
public interface DialogKeys {

    /** 对话键的显示名称。 */
    String[] displayNames = {"输入", "战斗结果", "选项"};

    /** 与显示名称对应的内部键名。 */
    String[] keys = {
        "input", "fightResult", "choice"
    };
}
