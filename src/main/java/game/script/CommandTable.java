package game.script;

/**
 * 脚本引擎命令表接口。存储所有脚本操作码的元数据。
 */
public interface CommandTable {

    /** 各命令的参数数量，按操作码顺序排列。 */
    int[] intArgCounts = {
        1, 2, 2, 2, 0, 3, 3, 2, 3, 2, 0, 0, 0, 1, 1, 0, 0, 0, 0, -1, 1, 1, 1, 3, 8, 0, 2, 2, 2, 3, 2, 1, 1, 1, 1,
        1, 0, -1, 6, 3, 1, 0, 2, 1, 2, 1, 3, 1, 1, 1, 3, 0, 0, 2, 0, -1, 0, 11, 1, 5, 1, 0, 0, 0, 1, 1, 0, 0, 2, 1,
        1, -1, 4, 2, 0, 2, 2, 2, 0, 1, 3
    };

    /** 各命令的字符串参数数量（-1 表示从脚本数据中读取），按操作码顺序排列。 */
    int[] stringArgCounts = {
        1, 1, 1, 1, -1, 0, 0, 0, 0, 1, 0, 2, 0, 0, 0, -1, 0, 3, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0,
        0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 2, 1, 1, 1, 0, 1, 1, 0, 1, 0, 2,
        0, -1, 0, 1, 1, 0, 1, 1, 1, 0, 0
    };

    /** 命令名称，按操作码顺序排列。 */
    String[] commandNames = {
        "DefConst", "JME", "JMB", "JMS", "Const", "SetPos", "MoveChar", "SetCharDir", "SetCharLoc", "ShowTextBox",
        "HideTextBox", "ShowStoryScreen", "HideStoryScreen", "Pause", "Goto", "ShowList", "HideList", "ShowChoice",
        "HideChoice", "ScanInput", "PutMission", "FinishMission", "SetGameState", "LoadEnemy", "LoadEvent", "Empty",
        "MoveFocus", "LoadMap", "SetNpcStatus", "ChangeAttribute", "Random", "AddTeamate", "RemoveTeamate", "SaveGame",
        "LoadGame", "ShowInfo", "HideInfo", "Shop", "PLayAnimation", "SetBlockVisible", "PlaySound", "StopSound",
        "SetNpcVisible", "SetFocusNpc", "SetNpcEmo", "PressKey", "WalkNpc", "DropMission", "SwitchHero", "SetMultiCmd",
        "SetWeather", "Trailer", "Break", "SetNpcAI", "GameFinish", "Revive", "GameOver", "AddBullet", "BlackScreen",
        "PlayUIAnim", "DefInt", "Push", "Pop", "Return", "GetOwnerAttr", "GetHeroAttr", "IntoMethod", "ReleaseConst",
        "Shock", "Splush", "ShutDownMap", "ExtendCmd", "SetSceneRect", "JMNE", "StopUIAnim", "SetCameraLoc", "JMNS",
        "JMNB", "LoadMonitorScript", "LockHero", "NpcPlayAction"
    };
}
