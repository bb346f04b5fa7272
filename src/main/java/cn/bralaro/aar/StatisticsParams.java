package cn.bralaro.aar;

public class StatisticsParams {

	public static final String VERSION_CORE = "1.0.1";// core版本
	/**
	 * The OEM version is the core version with a fixed suffix appended.
	 */
	public static final String VERSION_OEM = VERSION_CORE + "_ludo_1113";// oem版本

	/**
	 * These fields are static, so the values are shared across the process and stay null until
	 * initKeyAndSecret or addCustomParams runs.
	 */
	private static String KEY;// 统计 key，由 initKeyAndSecret 设置
	private static String SECRET;// 统计 secret，由 initKeyAndSecret 设置
	private static String PARAMS1;// 统计自定义参数一，由 addCustomParams 设置
	private static String PARAMS2;// 统计自定义参数二，由 addCustomParams 设置

	/**
	 * Function:add params for statistics
	 */
	public static void addCustomParams(String param1, String param2) {
		PARAMS1 = param1;
		PARAMS2 = param2;
	}

	public static String getKEY() {
		return KEY;
	}

	public static String getSECRET() {
		return SECRET;
	}

	public static String getPARAMS1() {
		return PARAMS1;
	}

	public static String getPARAMS2() {
		return PARAMS2;
	}

	/**
	 * 初始化统计的key和secret参数
	 */
	public static void initKeyAndSecret(String key, String secret) {
		KEY = key;
		SECRET = secret;

	}

}
