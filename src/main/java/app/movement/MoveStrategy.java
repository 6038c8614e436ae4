package app.movement;

import app.map.TileMap;

/**
 * 移动策略接口
 * 定义角色移动行为
 */
public interface MoveStrategy {
    
    /**
     * 尝试移动
     * 
     * @param map 地图对象，用于检测移动可行性
     * @return 是否成功尝试移动
     */
    boolean tryMove(TileMap map);
}
