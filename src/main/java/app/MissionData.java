/*
 * Holds the goal texts, reward texts and threshold numbers for six mission categories.
 * selectCategory points the current* fields at one category's tables, so menu code can read a
 * single set of fields. The progress counters are static and shared by all instances, while the
 * name and threshold tables belong to each instance. In every category the name table and the
 * threshold table have the same number of rows, and row i of one matches row i of the other.
 */
package app;

public final class MissionData {
	/**
	 * These start empty, so code that loops by length sees no rows until selectCategory has run.
	 */
	public int[][] currentThresholds = new int[0][];
	public String[][] currentNames = new String[0][];
	/**
	 * One static counter array per category, shared by all instances; once a category is selected,
	 * writes through currentCounters land in these arrays.
	 */
	public static int[] stage0Counters = {0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static int[] stage1Counters ={0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static int[] stage2Counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static int[] stage3Counters = {0, 0, 0, 0};
	public static int[] stage4Counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static int[] stage5Counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Each row pairs a goal text with a reward text; row i matches levelThresholds[i].
	 */
	String[][] levelNames =  {{"达到10级", "金币1000"}, {"达到20级", "金币2000"}, {"达到30级", "金币3000"},
			{"达到40级", "金币4000"}, {"达到50级", "金币5000"}, {"达到60级", "金币6000"},
			{"达到70级", "金币7000"}, {"达到80级", "金币8000"}, {"达到90级", "金币9000"}};
	/**
	 * Every threshold row here and in the other tables is a pair whose second entry is -1.
	 */
	int[][] levelThresholds = {{1000, -1}, {2000, -1}, {3000, -1}, {4000, -1}, {5000, -1},
			{6000, -1}, {7000, -1}, {8000, -1}, {9000, -1}};
	/**
	 * Entry i labels the category that selectCategory(i) picks, from 0 (level) to 5 (spending).
	 */
	public String[] statLabels = {"达到等级", "杀敌数量", "攻占城池", "获得神兵", "获取财富", "累计消费"};
	public int[] currentCounters = new int[0];
  	String[][] killNames = {{"杀死一百小兵", "金币1000"}, {"杀死二百小兵", "金币2000"},{"杀死三百小兵", "金币3000"}, 
  			{"杀死四百小兵", "金币4000"}, {"杀死五百小兵", "金币5000"},{"杀死六百小兵", "金币6000"},
			{"杀死七百小兵", "金币7000"}, {"杀死八百小兵", "金币8000"},{"杀死九百小兵", "金币9000"},
			{"杀死一千小兵", "金币10000"}}; //任务 小兵 梯度描述 与 对应的奖励
  	int[][] killThresholds = {{1000, -1}, {2000, -1}, {3000, -1}, {4000, -1}, {5000, -1},
  			{6000, -1}, {7000, -1}, {8000, -1}, {9000, -1}, {10000, -1}};
  			
  	String[][] occupyNames ={{"攻占下邳","金币1000"},{"攻占小沛","金币1000"},{"攻占赤壁","金币1000"},{"攻占建邺","金币1000"},{"攻占长坂坡","金币1000"},
  			{"攻占汉中","金币1000"},{"攻占成都","金币1000"},{"攻占官渡","金币1000"},{"攻占虎牢","金币1000"},{"攻占长安","金币1000"}
  			};
  	int[][] occupyThresholds = {{1000, -1}, {2000, -1}, {2000, -1}, {2000, -1}, {2000, -1},
  			{2000, -1}, {2000, -1}, {2000, -1}, {2000, -1}, {2000, -1}};
  	String[][] weaponNames = {{"拥有1件神兵", "金币1000"}, {"拥有2件神兵", "金币1000"}, {"拥有3件神兵", "金币1000"},
  			{"拥有4件神兵", "金币1000"}};
  	int[][] weaponThresholds = {{1000, -1}, {2000, -1}, {2000, -1}, {2000, -1}};
  	String[][] wealthNames = {{"拥有一万金币", "金币1000"}, {"拥有两万金币", "金币1000"}, {"拥有三万金币", "金币1000"},
  			{"拥有四万金币", "金币1000"},{"拥有五万金币", "金币1000"}, {"拥有六万金币", "金币1000"},
			{"拥有七万金币", "金币1000"}, {"拥有八万金币", "金币1000"}, {"拥有九万金币", "金币1000"}};
  	int[][] wealthThresholds = {{1000, -1}, {2000, -1}, {2000, -1}, {2000, -1}, {2000, -1},
  			{2000, -1}, {2000, -1}, {2000, -1}, {2000, -1}};
  	String[][] spendNames = {{"消费累计4元", "金币1000"}, {"消费累计6元", "金币1000"}, {"消费累计8元", "金币1000"},
  			{"消费累计10元", "金币1000"},{"消费累计12元", "金币1000"}, {"消费累计14元", "金币1000"},
			{"消费累计16元", "金币1000"}, {"消费累计18元", "金币1000"}, {"消费累计20元", "金币1000"}};
  	int[][] spendThresholds = {{1000, -1}, {2000, -1}, {2000, -1}, {2000, -1}, {2000, -1},
  			{2000, -1}, {2000, -1}, {2000, -1}, {2000, -1}};
    	
  	
  	// 按类别切换当前的任务描述、阈值和计数
  	public final void selectCategory(int category) {
  		// Assigns references rather than copies, so the current* fields alias the category tables;
  		// a category outside 0..5 matches no case and keeps the previous selection.
  		switch (category) {
  		case 0:
  			currentNames = levelNames;
  			currentThresholds = levelThresholds;
  			currentCounters = stage0Counters;
  			break;
  		case 1:
  			currentNames = killNames;
  			currentThresholds = killThresholds;
  			currentCounters = stage1Counters;
			break;
  		case 2:
  			currentNames = occupyNames;
  			currentThresholds = occupyThresholds;
  			currentCounters = stage2Counters;
  			break;
  		case 3:
  			currentNames = weaponNames;
  			currentThresholds = weaponThresholds;
  			currentCounters = stage3Counters;
  			break;
  		case 4:
  			currentNames = wealthNames;
  			currentThresholds = wealthThresholds;
  			currentCounters = stage4Counters;
  			break;
  		case 5:
  			currentNames = spendNames;
  			currentThresholds = spendThresholds;
  			currentCounters = stage5Counters;
  			break;
  		}
  	}
 }
