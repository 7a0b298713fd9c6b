/*
 * 服务器替身(stand-in): 应用的 Web 服务器无法获得, 这里用 JDK 自带的 com.sun.net.httpserver 在
 * 127.0.0.1 上代替它. 只做应用各功能调用到的方法, 数据保存在内存里: 保存类方法存下收到的内容,
 * 查询类方法从存下的内容作答. 检测规则与评估结果(血氧、心率、体温的分级, 血压、心电的结论及各等级的综合结论)
 * 是服务器自己存着的.
 */
package cn.com.callador.pocket_health.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.com.callador.pocket_health.mobi.util.AsciiReverser;
import cn.com.callador.pocket_health.mobi.util.PasswordHasher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 传输与应用的 ServerApi 一致: POST 正文是 Java 序列化的 Byte[], 内容是 zip, 其中 "data" 条目是
 * 逐字符异或 73 的 JSON; 回答同样异或 73 后放进 zip 条目 "data". Map 中的标量一律写成 JSON 字符串,
 * 不写 null; 回答为单个字符串时按原文发送. 升级/OTA 的属性文件和下载文件用普通 GET 取得(支持 RANGE 续传).
 *
 * 模块激活查询 queryActiveModules 一律拒绝.
 */
public final class ServerStandIn {

	/** strings_server.xml 中各 URL 设置所用的端口. */
	public static final int DEFAULT_PORT = 18765;
	/** apk_update_url / apk_update_url2 的路径. */
	public static final String APK_UPDATE_PATH = "/ph/update/apk";
	/** spo2_btn_ota_url 的路径. */
	public static final String OTA_PATH = "/ph/update/ota";
	/** help_audios_url 中帮助语音包的路径. */
	public static final String HELP_AUDIOS_PATH = "/ph/update/help_audios";
	/** ph_debug_url 的路径. */
	public static final String DEBUG_PATH = "/phdebug";

	/**
	 * Reply text for success; some methods answer with it alone, others put it on the first line
	 * and add more lines after "\n", such as the saved backup name, the ids touched or the
	 * registration code.
	 */
	private static final String SUCCESS = "success";

	/**
	 * Set by start() once binding succeeds and used by stop(); the constructor is private, so
	 * every instance comes from start() and has it set.
	 */
	private HttpServer http;
	/**
	 * The port asked for in start(port), which getPort() reports.
	 */
	private final int port;
	/** false: 服务暂停(如维护中), 每个请求都答 HTTP 503. */
	private volatile boolean available = true;

	/** GET 可取的文件: 路径 -> 内容. */
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** 收到的每个请求(方法名、路径和参数), 按到达顺序. */
	private final List<Map<String, Object>> received = new ArrayList<Map<String, Object>>();
	/** 用户账号: 服务器用户 id -> 字段. */
	private final Map<Long, Map<String, String>> users = new LinkedHashMap<Long, Map<String, String>>();
	/** 数据备份: 账号 id -> (文件名 -> 数据库 zip 的十进制文本). */
	private final Map<Long, LinkedHashMap<String, String>> backups = new HashMap<Long, LinkedHashMap<String, String>>();
	/** 安装记录: logId -> 参数. */
	private final Map<Long, Map<String, Object>> installLogs = new LinkedHashMap<Long, Map<String, Object>>();
	/** 在线消息: 消息 id -> 字段(receiver 为 0 时发给所有用户). */
	private final Map<Long, Map<String, String>> messages = new LinkedHashMap<Long, Map<String, String>>();
	/** 消息的接收/阅读: "用户id:消息id" -> {receiveDate, readDate}. */
	private final Map<String, Map<String, String>> deliveries = new HashMap<String, Map<String, String>>();
	/** 帮助话题: id -> {id, parentId, title, isFolder}. */
	private final Map<Long, Map<String, String>> topics = new LinkedHashMap<Long, Map<String, String>>();
	/** 帮助文章: id -> {id, topicsId, title, content(HTML)}. */
	private final Map<Long, Map<String, String>> articles = new LinkedHashMap<Long, Map<String, String>>();
	/** 页面帮助: 页面代码 -> 文章 id. */
	private final Map<String, List<Long>> pageHelps = new HashMap<String, List<Long>>();
	/** 留言板类别: id -> 名称. */
	private final Map<Long, String> boardTypes = new LinkedHashMap<Long, String>();
	/** 疾病库: 身体部位 id -> 名称. */
	private final Map<Long, String> bodyParts = new LinkedHashMap<Long, String>();
	/** 疾病库: 症状 id -> {symptomId, symptomName, partId, items}. */
	private final Map<Long, Map<String, String>> symptoms = new LinkedHashMap<Long, Map<String, String>>();
	/** 疾病库: 疾病 id -> {diseaseId, diseaseCode, diseaseName, description, 详情各项}. */
	private final Map<Long, Map<String, String>> diseases = new LinkedHashMap<Long, Map<String, String>>();
	/** 疾病与症状的关联: "症状id:疾病id" -> {common, lifeThreatening, pediatric}. */
	private final Map<String, Map<String, String>> diseaseSymptoms = new LinkedHashMap<String, Map<String, String>>();
	/** 疾病的关键字: 疾病 id -> (关键字 -> 拼音首字母). */
	private final Map<Long, Map<String, String>> diseaseKeywords = new HashMap<Long, Map<String, String>>();
	/** 健康提示: {item, isDefault, tip}. */
	private final List<Map<String, String>> healthTips = new ArrayList<Map<String, String>>();
	/** 检测规则与评估结果, 起初为服务器自己的(CHECK_RULES, CLOUDS_REPORTS). */
	private final List<Map<String, String>> checkRules = new ArrayList<Map<String, String>>();
	/**
	 * Filled from CLOUDS_REPORTS in the constructor and extended by addCloudsReport;
	 * queryCheckRulesAndResults copies the list, but the row maps inside it are the same objects.
	 */
	private final List<Map<String, String>> cloudsReports = new ArrayList<Map<String, String>>();
	/** 注册验证码: 手机号 -> 验证码. */
	private final Map<String, String> authKeys = new HashMap<String, String>();
	/**
	 * Used only by createRegistAuthKey to draw six-digit codes.
	 */
	private final java.util.Random random = new java.util.Random();
	/** 血压校准: 服务器 id -> 字段(userId 为用户的服务器 id). */
	private final Map<Long, Map<String, String>> bpInits = new LinkedHashMap<Long, Map<String, String>>();
	/** 云端健康检测记录: recordId -> 字段(userId 为用户的服务器 id, deleteStatus 1 = 已删除). */
	private final Map<Long, Map<String, String>> healthRecords = new LinkedHashMap<Long, Map<String, String>>();
	/** 云端血压记录: id -> 字段(deleteStatus 1 = 已删除). */
	private final Map<Long, Map<String, String>> bpRecords = new LinkedHashMap<Long, Map<String, String>>();
	/**
	 * Server user ids count from 1001 and install logs from 1. Messages, help topics and articles,
	 * board types, disease data, records and blood-pressure calibrations all draw from
	 * nextContentId, so their ids never repeat across those maps; on a fresh server, addHelpTopic
	 * then addHelpArticle give 1 and 2. Since no counter hands out 0, a missing id parsed as 0
	 * never matches.
	 */
	private long nextUserId = 1001;
	private long nextLogId = 1;
	private long nextContentId = 1;

	/** 服务器上的检测规则(queryCheckRulesAndResults 的 checkRules 各项), 每行各字段依次如 CHECK_RULE_FIELDS. */
	private static final String[] CHECK_RULE_FIELDS = { "ruleId", "item", "sex", "minAge", "maxAge", "minValue",
			"maxValue", "levelName", "colorStr", "healthLevel", "resultId", "levelRemark" };
	/**
	 * Each row is a value range of one item for any sex ("-1") and ages 0 to 150; adjacent rows of
	 * an item share a bound, as oxygen 65-90, 90-95 and 95-101 do. The resultId column points into
	 * CLOUDS_REPORTS: rule 2 (oxygen 90 to 95) gives result 11, whose healthLevel is 1 like the
	 * rule's own.
	 */
	private static final String[][] CHECK_RULES = {
			{ "1", "oxygen", "-1", "0", "150", "65", "90", "缺氧", "F06060", "2", "12", "血氧饱和度低于90%，请及时就医。" },
			{ "2", "oxygen", "-1", "0", "150", "90", "95", "轻度缺氧", "F08C00", "1", "11", "血氧饱和度偏低，注意休息，保持通风。" },
			{ "3", "oxygen", "-1", "0", "150", "95", "101", "正常", "2EA043", "0", "10", "血氧饱和度正常。" },
			{ "4", "heartRate", "-1", "0", "150", "30", "60", "心动过缓", "F08C00", "1", "13", "心率偏慢，如有头晕乏力请就医。" },
			{ "5", "heartRate", "-1", "0", "150", "60", "100", "正常", "2EA043", "0", "10", "心率正常。" },
			{ "6", "heartRate", "-1", "0", "150", "100", "220", "心动过速", "F08C00", "1", "14", "心率偏快，请休息后复测。" },
			{ "7", "bodyTemperature", "-1", "0", "150", "34", "36", "体温偏低", "F08C00", "1", "15", "体温偏低，注意保暖后复测。" },
			{ "8", "bodyTemperature", "-1", "0", "150", "36", "37.3", "正常", "2EA043", "0", "10", "体温正常。" },
			{ "9", "bodyTemperature", "-1", "0", "150", "37.3", "38", "低热", "F08C00", "1", "16", "有低热，多喝水，注意观察。" },
			{ "10", "bodyTemperature", "-1", "0", "150", "38", "43", "发热", "F06060", "2", "17", "体温较高，请及时就医。" } };
	/**
	 * 服务器上的评估结果(cloudsReports 各项): resultId 0-2 为各健康等级的综合结论, 10-17 为规则所指的结果,
	 * 41-44 为血压(按 bp_config 的等级: 偏低、正常、正常高值、偏高), 51/52 为心电正常/异常.
	 */
	private static final String[] CLOUDS_REPORT_FIELDS = { "resultId", "title", "healthLevel", "colorStr", "percent",
			"score", "remark" };
	/**
	 * Within several groups the percent column adds up to 100: results 0 to 2 give 70+20+10, 41 to
	 * 44 give 10+55+25+10 and 51/52 give 85+15.
	 */
	private static final String[][] CLOUDS_REPORTS = {
			{ "0", "正常", "0", "2EA043", "70", "100", "各项指标都在正常范围内。" },
			{ "1", "轻度异常", "1", "F08C00", "20", "80", "有指标稍偏离正常范围，注意休息后复测。" },
			{ "2", "异常", "2", "F06060", "10", "60", "有指标明显异常，建议及时就医。" },
			{ "10", "正常", "0", "2EA043", "80", "100", "各项指标在正常范围内。" },
			{ "11", "轻度缺氧", "1", "F08C00", "12", "80", "血氧饱和度偏低。" },
			{ "12", "缺氧", "2", "F06060", "8", "60", "血氧饱和度明显偏低，建议就医。" },
			{ "13", "心动过缓", "1", "F08C00", "10", "80", "心率低于每分钟60次。" },
			{ "14", "心动过速", "1", "F08C00", "10", "80", "心率高于每分钟100次。" },
			{ "15", "体温偏低", "1", "F08C00", "5", "80", "体温低于36℃。" },
			{ "16", "低热", "1", "F08C00", "10", "80", "体温在37.3℃到38℃之间。" },
			{ "17", "发热", "2", "F06060", "5", "60", "体温达到38℃以上。" },
			{ "41", "血压偏低", "1", "F08C00", "10", "80", "收缩压或舒张压偏低，注意休息，多补充水分。" },
			{ "42", "血压正常", "0", "2EA043", "55", "100", "收缩压和舒张压都在正常范围内。" },
			{ "43", "血压正常高值", "1", "F08C00", "25", "80", "血压在正常高值范围，请少吃盐，适量运动。" },
			{ "44", "血压偏高", "2", "F06060", "10", "60", "血压偏高，请注意休息并复测，必要时就医。" },
			{ "51", "心电正常", "0", "2EA043", "85", "100", "心电未见异常。" },
			{ "52", "心电异常", "1", "F08C00", "15", "80", "心电有异常事件，建议复测，必要时就医。" } };

	/**
	 * Only start() calls this; it turns every row of the two tables into a name-to-value
	 * LinkedHashMap, so each row keeps the field order of its header array.
	 */
	private ServerStandIn(int port) {
		this.port = port;
		for (String[] rule : CHECK_RULES) {
			checkRules.add(fields(CHECK_RULE_FIELDS, rule));
		}
		for (String[] report : CLOUDS_REPORTS) {
			cloudsReports.add(fields(CLOUDS_REPORT_FIELDS, report));
		}
	}

	/**
	 * Pairs names[i] with values[i] for each name; values must be at least as long as names (every
	 * table row here has exactly 12 or 7 entries, matching its header), and extra values would be
	 * ignored.
	 */
	private static Map<String, String> fields(String[] names, String[] values) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (int i = 0; i < names.length; i++) {
			row.put(names[i], values[i]);
		}
		return row;
	}

	/**
	 * 在 127.0.0.1:port 上启动. 端口被占用时(例如另一个测试进程的替身)最多等 60 秒.
	 */
	public static ServerStandIn start(int port) throws IOException {
		ServerStandIn server = new ServerStandIn(port);
		// Binding is retried every 200 ms until 60 s have passed, roughly 300 tries; only
		// BindException is retried, and any other IOException from create leaves at once.
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				// Bound to the loopback address, so only processes on this machine can connect; 16
				// is the backlog of pending connections.
				server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
				break;
			} catch (BindException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					// An interruption while waiting ends start() with an IOException wrapping it.
					throw new IOException(ie);
				}
			}
		}
		// A single context on "/" sends every path to the same Handler, which splits by HTTP
		// method; file paths and API paths are told apart later.
		server.http.createContext("/", new Handler(server));
		// 每个请求一个线程(下载大文件时其它请求不必等), 线程不挡住进程退出
		server.http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(new java.util.concurrent.ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "server-stand-in");
				t.setDaemon(true);
				return t;
			}
		}));
		// setExecutor has to be called before start(), which is why the executor is set first.
		server.http.start();
		return server;
	}

	public static ServerStandIn start() throws IOException {
		return start(DEFAULT_PORT);
	}

	public void stop() {
		// stop(0) closes the listener without waiting for exchanges in progress; an HttpServer
		// cannot be started again, so serving again needs a new instance from start().
		http.stop(0);
	}

	public int getPort() {
		return port;
	}

	/** 暂停(false)或恢复(true)服务; 暂停时端口仍占着, 请求一律得到 HTTP 503. */
	public void setAvailable(boolean available) {
		this.available = available;
	}

	/**
	 * 命令行启动: java ... ServerStandIn [端口] [目录]. 目录中的文件按相对路径可用 GET 取得.
	 */
	public static void main(String[] args) throws Exception {
		// A non-numeric first argument throws NumberFormatException before anything is bound.
		int p = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		ServerStandIn server = start(p);
		if (args.length > 1) {
			File root = new File(args[1]);
			// Files become GET paths relative to the directory: with root "www", the file
			// www/ph/update/apk/update is served at "/ph/update/apk/update", the same path
			// publishApk writes.
			addDir(server, root, "");
		}
		System.out.println("server stand-in on http://127.0.0.1:" + p);
	}

	private static void addDir(ServerStandIn server, File dir, String prefix) throws IOException {
		// listFiles gives null when dir is not a directory or cannot be read; that case adds
		// nothing and raises no error.
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		for (File f : list) {
			if (f.isDirectory()) {
				// Paths are joined with "/" from file names rather than with the platform
				// separator, so they match request paths on any OS.
				addDir(server, f, prefix + "/" + f.getName());
			} else {
				server.putFile(prefix + "/" + f.getName(), Files.readAllBytes(f.toPath()));
			}
		}
	}

	// ---------------------------------------------------------------- 文件(GET)

	/** 放一个可用 GET 取得的文件. */
	public void putFile(String path, byte[] data) {
		// A later put on the same path replaces the content; the array is kept as given, so
		// changing it afterwards changes what GET returns.
		files.put(path, data);
	}

	/**
	 * 发布一个新版本安装包: 存下安装包, 并据此重写升级属性文件(大小与校验串由文件算出).
	 * forceVersion 为 0 表示不强制升级.
	 */
	public synchronized void publishApk(int versionCode, String versionName, String remark, byte[] apk,
			int forceVersion) throws IOException {
		// Example: versionCode 25 stores the package at "/ph/update/apk/v25.apk" and writes
		// "v25.url=v25.apk", a bare file name.
		String fileName = "v" + versionCode + ".apk";
		putFile(APK_UPDATE_PATH + "/" + fileName, apk);
		// The existing update file is read first so the keys of earlier versions stay;
		// version_code is set to the version just published, even when it is lower than one
		// published before.
		Properties prop = loadProperties(APK_UPDATE_PATH + "/update");
		String v = "v" + versionCode;
		prop.setProperty("version_code", String.valueOf(versionCode));
		prop.setProperty(v + ".version_name", versionName);
		prop.setProperty(v + ".remark", remark);
		prop.setProperty(v + ".url", fileName);
		if (forceVersion > 0) {
			prop.setProperty(v + ".update_force_version", String.valueOf(forceVersion));
		}
		prop.setProperty(v + ".download_size", String.valueOf(apk.length));
		// The md5 key gets checksum(apk); for a package of the bytes 1, 2, 3 that is "3_6".
		prop.setProperty(v + ".md5", checksum(apk));
		storeProperties(APK_UPDATE_PATH + "/update", prop);
	}

	/** 为某个已安装版本名发布到 versionCode 的补丁包. */
	public synchronized void publishPatch(int versionCode, String fromVersionName, byte[] patch) throws IOException {
		// Example: versionCode 25 from version name "1.2" stores "/ph/update/apk/v25_1.2.patch"
		// under keys starting "v25.patch_1.2", in the same update file as that version's own keys.
		String fileName = "v" + versionCode + "_" + fromVersionName + ".patch";
		putFile(APK_UPDATE_PATH + "/" + fileName, patch);
		Properties prop = loadProperties(APK_UPDATE_PATH + "/update");
		String key = "v" + versionCode + ".patch_" + fromVersionName;
		prop.setProperty(key + ".url", fileName);
		prop.setProperty(key + ".md5", checksum(patch));
		prop.setProperty(key + ".download_size", String.valueOf(patch.length));
		storeProperties(APK_UPDATE_PATH + "/update", prop);
	}

	/**
	 * 发布一个设备固件: applyTypes 为适用的硬件类型(逗号分隔), version 为自 2012-01-01 起的天数,
	 * passwordHash 可为 null.
	 */
	public synchronized void publishFirmware(String id, String applyTypes, int version, String remark, byte[] bin,
			String passwordHash) throws IOException {
		// Example: id "a" at version 4000 is stored at "/ph/update/ota/a_4000.bin" and its keys
		// start with "spo2.btn.a".
		String fileName = id + "_" + version + ".bin";
		putFile(OTA_PATH + "/" + fileName, bin);
		Properties prop = loadProperties(OTA_PATH + "/update");
		String list = prop.getProperty("spo2.btn.list", "");
		// List and id are both wrapped in commas so only whole entries match: with "ab,c", id "a"
		// is not found and the list becomes "ab,c,a"; an empty list becomes just the id.
		if (("," + list + ",").indexOf("," + id + ",") == -1) {
			list = list.length() == 0 ? id : list + "," + id;
		}
		prop.setProperty("spo2.btn.list", list);
		String k = "spo2.btn." + id;
		prop.setProperty(k + ".apply", applyTypes);
		prop.setProperty(k + ".version", String.valueOf(version));
		prop.setProperty(k + ".url", fileName);
		prop.setProperty(k + ".remark", remark);
		prop.setProperty(k + ".file_size", String.valueOf(bin.length));
		// Java bytes are signed, so this remainder runs from -255 to 255: the bytes 0x10 and 0xF0
		// give 16 + (-16) = 0, and a single 0xFF gives -1.
		int validNum = 0;
		for (byte b : bin) {
			validNum = (validNum + b) % 256;
		}
		prop.setProperty(k + ".valid_num", String.valueOf(validNum));
		if (passwordHash != null) {
			prop.setProperty(k + ".password", passwordHash);
		}
		storeProperties(OTA_PATH + "/update", prop);
	}

	/**
	 * 发布帮助语音包: 各音频(文件名 -> 内容)不压缩地装进 zip(时间固定, 同样的音频得到同样大小的包),
	 * 每 1024 字节一块、块内第 0,4,8... 字节与 0x6D 异或(应用安装语音包时按此还原). 返回包的字节数.
	 */
	public synchronized int publishHelpAudios(Map<String, byte[]> clips) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(out);
		for (Map.Entry<String, byte[]> clip : clips.entrySet()) {
			ZipEntry entry = new ZipEntry(clip.getKey());
			// ZipOutputStream needs size and CRC on a STORED entry before putNextEntry and throws
			// otherwise, which is why both are computed here.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(clip.getValue().length);
			java.util.zip.CRC32 crc = new java.util.zip.CRC32();
			crc.update(clip.getValue());
			entry.setCrc(crc.getValue());
			entry.setTime(0L);
			zos.putNextEntry(entry);
			zos.write(clip.getValue());
			zos.closeEntry();
		}
		zos.close();
		byte[] pack = out.toByteArray();
		// As 1024 is a multiple of 4, i % 1024 % 4 equals i % 4: bytes 0, 4, ..., 1020, 1024, 1028
		// and so on of the whole pack are flipped, a short last block included.
		for (int i = 0; i < pack.length; i++) {
			if (i % 1024 % 4 == 0) {
				pack[i] = (byte) (pack[i] ^ 0x6D);
			}
		}
		// The pack sits at HELP_AUDIOS_PATH itself, not under it, so each publish replaces the
		// previous pack.
		putFile(HELP_AUDIOS_PATH, pack);
		return pack.length;
	}

	/** 下载文件的校验串: "大小_字节和对256取余", 与应用的算法一致. */
	static String checksum(byte[] data) {
		// The same signed-byte sum as the firmware valid_num, so the part after "_" can be
		// negative: the bytes 0xFF and 2 give -1 + 2 = 1, hence "2_1", and a single 0x80 gives
		// "1_-128".
		int sum = 0;
		for (byte b : data) {
			sum = (sum + b) % 256;
		}
		return data.length + "_" + sum;
	}

	/**
	 * A path not yet published yields empty Properties, so the first publish starts a fresh file.
	 */
	private Properties loadProperties(String path) throws IOException {
		Properties prop = new Properties();
		byte[] old = files.get(path);
		if (old != null) {
			prop.load(new ByteArrayInputStream(old));
		}
		return prop;
	}

	private void storeProperties(String path, Properties prop) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		prop.store(out, null);
		putFile(path, out.toByteArray());
	}

	// ---------------------------------------------------------------- 查看存下的内容

	/** 收到的某个方法的全部请求参数, 按到达顺序. */
	public synchronized List<Map<String, Object>> received(String method) {
		// Each result is the stored record itself, holding the request's params plus "_method" and
		// "_path"; requests that call() answered with 404 are listed too, since recording comes
		// first.
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : received) {
			if (method.equals(r.get("_method"))) {
				result.add(r);
			}
		}
		return result;
	}

	/** 某账号存下的备份文件名, 按保存顺序. */
	public synchronized List<String> backupNames(String loginName) {
		// The account is found by login name, deleted ones included; an unknown name or an account
		// without backups gives an empty list.
		Map<String, String> user = findUser(loginName);
		List<String> names = new ArrayList<String>();
		if (user != null && backups.containsKey(Long.valueOf(user.get("userId")))) {
			names.addAll(backups.get(Long.valueOf(user.get("userId"))).keySet());
		}
		return names;
	}

	// ---------------------------------------------------------------- 服务器上的内容(消息、帮助)

	/**
	 * 发一条在线消息. receiverUserId 为 0 时发给所有用户. 返回消息 id.
	 */
	public synchronized long postMessage(long receiverUserId, String content, String messageType, Date expiredDate) {
		// The message id doubles as srcMessageId; dates go through formatDate, whose fixed-width
		// layout lets queryNewMessage compare them as strings.
		long id = nextContentId++;
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("id", String.valueOf(id));
		m.put("srcMessageId", String.valueOf(id));
		m.put("sendDate", formatDate(new Date()));
		m.put("expiredDate", formatDate(expiredDate));
		m.put("content", content);
		m.put("messageType", messageType);
		// Kept as text so isFor can compare it with the requester's id string; "0" reaches every
		// user.
		m.put("receiverExp", String.valueOf(receiverUserId));
		messages.put(Long.valueOf(id), m);
		return id;
	}

	/** 加一个帮助话题(目录或条目), parentId 0 为根. 返回话题 id. */
	public synchronized long addHelpTopic(long parentId, String title, boolean folder) {
		// parentId is not checked against existing topics; a topic under an unknown parent still
		// lists under that id in queryTopics.
		long id = nextContentId++;
		Map<String, String> t = new LinkedHashMap<String, String>();
		t.put("id", String.valueOf(id));
		t.put("parentId", String.valueOf(parentId));
		t.put("title", title);
		t.put("isFolder", folder ? "1" : "0");
		topics.put(Long.valueOf(id), t);
		return id;
	}

	/** 在话题下加一篇帮助文章(HTML). 返回文章 id. */
	public synchronized long addHelpArticle(long topicId, String title, String html) {
		// The HTML goes out whole only through GET showArticle; queryArticles lists id and title
		// alone.
		long id = nextContentId++;
		Map<String, String> a = new LinkedHashMap<String, String>();
		a.put("id", String.valueOf(id));
		a.put("topicsId", String.valueOf(topicId));
		a.put("title", title);
		a.put("content", html);
		articles.put(Long.valueOf(id), a);
		return id;
	}

	/** 把一篇文章设为某个页面的帮助. */
	public synchronized void addPageHelp(String pageCode, long articleId) {
		List<Long> ids = pageHelps.get(pageCode);
		if (ids == null) {
			ids = new ArrayList<Long>();
			pageHelps.put(pageCode, ids);
		}
		// Adding the same article twice to a page lists it twice in queryPageHelpTopics, in the
		// order added.
		ids.add(Long.valueOf(articleId));
	}

	/** 加一个留言类别. 返回类别 id. */
	public synchronized long addMessageBoardType(String typeName) {
		long id = nextContentId++;
		boardTypes.put(Long.valueOf(id), typeName);
		return id;
	}

	/** 疾病库: 加一个身体部位. 返回 id. */
	public synchronized long addBodyPart(String name) {
		long id = nextContentId++;
		bodyParts.put(Long.valueOf(id), name);
		return id;
	}

	/** 疾病库: 在身体部位下加一个症状; items 为相关检测项目的位掩码. 返回 id. */
	public synchronized long addSymptom(long partId, String name, int items) {
		// items is matched in querySymptoms with a bitwise AND: a symptom with items 4 is found
		// for the masks 4, 5 or 6 but not 3.
		long id = nextContentId++;
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("symptomId", String.valueOf(id));
		m.put("symptomName", name);
		m.put("partId", String.valueOf(partId));
		m.put("items", String.valueOf(items));
		symptoms.put(Long.valueOf(id), m);
		return id;
	}

	/** 疾病库: 加一种疾病, details 为详情各项(键为 disease_detail 中的键). 返回 id. */
	public synchronized long addDisease(String code, String name, String description, Map<String, String> details) {
		long id = nextContentId++;
		// details is copied first, so the four fixed keys override any entry of the same name in
		// it.
		Map<String, String> m = new LinkedHashMap<String, String>(details);
		m.put("diseaseId", String.valueOf(id));
		m.put("diseaseCode", code);
		m.put("diseaseName", name);
		m.put("description", description);
		diseases.put(Long.valueOf(id), m);
		return id;
	}

	/** 疾病库: 疾病与症状关联, 并注明常见、危重、儿科. */
	public synchronized void linkDisease(long diseaseId, long symptomId, boolean common, boolean lifeThreatening,
			boolean pediatric) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("common", common ? "1" : "0");
		m.put("lifeThreatening", lifeThreatening ? "1" : "0");
		m.put("pediatric", pediatric ? "1" : "0");
		// The key puts the symptom first, the reverse of the argument order; linking the same pair
		// again replaces its three flags, and queryDiseaseBySymptomId and queryHotKeywords split
		// this key at ":".
		diseaseSymptoms.put(symptomId + ":" + diseaseId, m);
	}

	/** 疾病库: 给疾病加一个检索关键字及其拼音首字母. */
	public synchronized void addDiseaseKeyword(long diseaseId, String keyword, String letters) {
		Map<String, String> k = diseaseKeywords.get(Long.valueOf(diseaseId));
		if (k == null) {
			k = new LinkedHashMap<String, String>();
			diseaseKeywords.put(Long.valueOf(diseaseId), k);
		}
		// Adding the same keyword again replaces its letters, which queryHotKeywords sorts by.
		k.put(keyword, letters);
	}

	/** 加一条健康提示. item 为检测项目(如 "temperature"). */
	public synchronized void addHealthTip(String item, String tip, boolean isDefault) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("item", item);
		m.put("isDefault", isDefault ? "1" : "0");
		m.put("tip", tip);
		healthTips.add(m);
	}

	/** 加一条检测规则(字段同 queryCheckRulesAndResults 的 checkRules 各项). */
	public synchronized void addCheckRule(Map<String, String> rule) {
		// The row is copied, so later changes to the caller's map don't reach the server; added
		// rules are listed after the ten built-in ones.
		checkRules.add(new LinkedHashMap<String, String>(rule));
	}

	/** 加一条综合评估结果(字段同 queryCheckRulesAndResults 的 cloudsReports 各项). */
	public synchronized void addCloudsReport(Map<String, String> report) {
		cloudsReports.add(new LinkedHashMap<String, String>(report));
	}

	/**
	 * 加一条云端健康检测记录(字段同 queryHealthCheckRecords 的各项; checkDate 为应用的秒数),
	 * deleted 为 true 时记为已删除. 返回 recordId.
	 */
	public synchronized long addHealthRecord(long remoteUserId, Map<String, String> fields, boolean deleted) {
		// fields is copied first, so recordId, userId and deleteStatus always take the values set
		// here; checkDate must be a number of seconds for userRecords to place it in a date range.
		long id = nextContentId++;
		Map<String, String> row = new LinkedHashMap<String, String>(fields);
		row.put("recordId", String.valueOf(id));
		row.put("userId", String.valueOf(remoteUserId));
		row.put("deleteStatus", deleted ? "1" : "0");
		healthRecords.put(Long.valueOf(id), row);
		return id;
	}

	/** 加一条云端血压记录(字段同 queryBPRecords 的各项; userId 为用户的服务器 id, checkDate 为秒数), deleted 为 true 时记为已删除. 返回其 id. */
	public synchronized long addBpRecord(Map<String, String> fields, boolean deleted) {
		// Unlike addHealthRecord, the owner comes from fields itself: queryBPRecords compares its
		// "userId" with the request's remoteUserId.
		long id = nextContentId++;
		Map<String, String> row = new LinkedHashMap<String, String>(fields);
		row.put("id", String.valueOf(id));
		row.put("deleteStatus", deleted ? "1" : "0");
		bpRecords.put(Long.valueOf(id), row);
		return id;
	}

	// ---------------------------------------------------------------- HTTP

	private static final class Handler implements HttpHandler {
		private final ServerStandIn server;

		Handler(ServerStandIn server) {
			this.server = server;
		}

		@Override
		public void handle(HttpExchange ex) throws IOException {
			try {
				// Availability is checked before anything else; -1 sends the 503 without a body.
				if (!server.available) {
					ex.sendResponseHeaders(503, -1);
				} else if ("POST".equals(ex.getRequestMethod())) {
					server.handlePost(ex);
				} else {
					server.handleGet(ex);
				}
			} catch (Exception e) {
				// Any exception from handling becomes HTTP 500 after its stack trace is printed;
				// close() in finally ends the exchange either way.
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		}
	}

	private void handleGet(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] data = files.get(path);
		Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
		// With method=showArticle the path is ignored: "/anything?method=showArticle&articleId=3"
		// returns article 3 as an HTML page, or 404 when there is none.
		if ("showArticle".equals(query.get("method"))) {
			data = showArticle(query.get("articleId"));
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		}
		if (data == null) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		int from = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		// Only the start of the range is read; the end is ignored and the reply always runs to the
		// last byte. A start past the end is cut to data.length, and a suffix form such as
		// "bytes=-500" has an empty start, so parseInt throws and the handler answers 500.
		if (range != null && range.startsWith("bytes=")) {
			String start = range.substring(6, range.indexOf('-'));
			from = Math.min(Integer.parseInt(start.trim()), data.length);
		}
		ex.getResponseHeaders().add("Accept-Ranges", "bytes");
		if (from > 0) {
			ex.getResponseHeaders().add("Content-Range",
					"bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		}
		// Example: a 1000-byte file with "Range: bytes=400-" gets 206, "Content-Range: bytes
		// 400-999/1000" and 600 bytes. A length of 0 is sent as -1, meaning no body, so an empty
		// file without Range gives 200 and nothing else.
		int length = data.length - from;
		ex.sendResponseHeaders(from > 0 ? 206 : 200, length == 0 ? -1 : length);
		if (length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(data, from, length);
			out.close();
		}
	}

	private void handlePost(HttpExchange ex) throws Exception {
		// The API method comes from the query string, not the body; the path matters only for the
		// debug prefix in call().
		Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
		String method = query.get("method");
		String path = ex.getRequestURI().getPath();
		Object request = decodeRequest(ex.getRequestBody());
		// A body whose JSON is an array or a plain value yields empty params rather than an error.
		@SuppressWarnings("unchecked")
		Map<String, Object> params = request instanceof Map ? (Map<String, Object>) request
				: new HashMap<String, Object>();
		// A request without method, or with one call() does not know, gets 404 with no body.
		Object reply = method == null ? null : call(path, method, query, params);
		if (reply == null) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		byte[] body = encodeReply(reply);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> parseQuery(String raw) throws IOException {
		// Pairs without "=", or with "=" first, are skipped; a repeated name keeps its last value,
		// and decoding turns "+" into a space.
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) {
			return q;
		}
		for (String part : raw.split("&")) {
			int i = part.indexOf('=');
			if (i > 0) {
				q.put(URLDecoder.decode(part.substring(0, i), "UTF-8"),
						URLDecoder.decode(part.substring(i + 1), "UTF-8"));
			}
		}
		return q;
	}

	/** 请求正文: 序列化的 Byte[] -> zip "data" -> 异或 73 -> JSON. */
	static Object decodeRequest(InputStream body) throws Exception {
		// The body is read with Java deserialization, so anything that is not a serialized object
		// throws and the request gets 500.
		Object obj = new ObjectInputStream(body).readObject();
		String json;
		// Boxed Byte[] has to be unboxed before unzipping; only the first zip entry is read,
		// whatever its name, and a zip with no entry gives empty text and so empty params.
		if (obj instanceof Byte[]) {
			Byte[] boxed = (Byte[]) obj;
			byte[] zipped = new byte[boxed.length];
			for (int i = 0; i < boxed.length; i++) {
				zipped[i] = boxed[i];
			}
			ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zipped));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (zin.getNextEntry() != null) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = zin.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			}
			zin.close();
			// The XOR works on decoded characters, not bytes: '{' (0x7B) ^ 73 gives '2' (0x32), so
			// an XOR-ed text starting with "2" decodes to a JSON object.
			json = xor73(new String(out.toByteArray(), "UTF-8"));
		} else if (String.valueOf(obj).trim().length() == 0) {
			// 不带参数时应用只发一个空格
			json = "";
		} else {
			// Any other serialized object, such as a String, is taken as XOR-ed text directly.
			json = xor73(String.valueOf(obj));
		}
		// A JSON object becomes a Map and an array a List; a top-level scalar becomes a String,
		// which handlePost replaces with empty params.
		return json.trim().length() == 0 ? new HashMap<String, Object>() : fromJson(new JSONTokener(json).nextValue());
	}

	/** org.json 读出的值: 对象成 Map, 数组成 List, 其余成 String, null 略去. */
	private static Object fromJson(Object v) throws JSONException {
		// Numbers come back as their text, so 5 becomes "5" and 1.5 becomes "1.5", and num()
		// parses them again; because null keys are dropped, containsKey is false for them, as in
		// saveMobiUser's test on ownerUserId.
		if (v instanceof JSONObject) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (java.util.Iterator<String> keys = ((JSONObject) v).keys(); keys.hasNext();) {
				String key = keys.next();
				if (!((JSONObject) v).isNull(key)) {
					map.put(key, fromJson(((JSONObject) v).get(key)));
				}
			}
			return map;
		}
		if (v instanceof JSONArray) {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < ((JSONArray) v).length(); i++) {
				if (!((JSONArray) v).isNull(i)) {
					list.add(fromJson(((JSONArray) v).get(i)));
				}
			}
			return list;
		}
		return String.valueOf(v);
	}

	/** 交给 org.json 写的值: Map 成对象, List 成数组, 标量一律成字符串, 不写 null. */
	private static Object toJson(Object o) throws JSONException {
		// Keys pass through String.valueOf and values are written as strings, so a reply never
		// carries JSON numbers or booleans.
		if (o instanceof Map) {
			JSONObject obj = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (e.getValue() != null) {
					obj.put(String.valueOf(e.getKey()), toJson(e.getValue()));
				}
			}
			return obj;
		}
		if (o instanceof List) {
			JSONArray array = new JSONArray();
			for (Object v : (List<?>) o) {
				if (v != null) {
					array.put(toJson(v));
				}
			}
			return array;
		}
		return String.valueOf(o);
	}

	/** 回答: 字符串原文或 JSON -> 异或 73 -> zip 条目 "data". */
	static byte[] encodeReply(Object reply) throws IOException, JSONException {
		// A String reply is sent as its raw text, not as quoted JSON: "success\nv1" arrives as
		// those two lines, and "" as an empty entry.
		String text = reply instanceof String ? (String) reply : toJson(reply).toString();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(out);
		zos.putNextEntry(new ZipEntry("data"));
		zos.write(xor73(text).getBytes("UTF-8"));
		zos.closeEntry();
		zos.close();
		return out.toByteArray();
	}

	/**
	 * XOR with the same constant undoes itself, so this one method both decodes requests and
	 * encodes replies; 73 is 0x49, so only bits 0, 3 and 6 of each char change.
	 */
	static String xor73(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			b.append((char) (s.charAt(i) ^ 73));
		}
		return b.toString();
	}

	// ---------------------------------------------------------------- 方法

	/** 只需存下的上报类方法(心跳、错误报告、登录时间、检测日志、调试上传). */
	private static final String[] KEPT_ONLY = { "sendHeartBeat", "saveErrorReport", "updateLastLogin",
			"saveHealthCheckLog", "doMobiLogout", "saveUserData", "saveBpEcgParams" };

	/**
	 * Every request is recorded before dispatch, even one answered 404, and a parameter named
	 * "_method" or "_path" is overwritten by the record's own. Being synchronized, call() and the
	 * public helpers reach the maps one thread at a time, though handler threads run in parallel.
	 */
	synchronized Object call(String path, String method, Map<String, String> query, Map<String, Object> params) {
		Map<String, Object> record = new LinkedHashMap<String, Object>(params);
		record.put("_method", method);
		record.put("_path", path);
		received.add(record);

		// "/phdebug/x" matches but "/phdebug" alone does not, because of the trailing "/".
		if (path.startsWith(DEBUG_PATH + "/")) {
			// 调试服务器只存下收到的内容
			return SUCCESS;
		}
		// These methods answer success whatever their params; what they sent is found only through
		// received().
		for (String kept : KEPT_ONLY) {
			if (kept.equals(method)) {
				return SUCCESS;
			}
		}
		if ("queryActiveModules".equals(method)) {
			// 没有任何已激活的模块: 一律拒绝
			return "error";
		}
		if ("saveInstallLog".equals(method)) {
			return saveInstallLog(params);
		}
		if ("saveMobiUser".equals(method)) {
			return saveMobiUser(params);
		}
		if ("queryMobiUserByLoginAndPwd".equals(method)) {
			return queryMobiUserByLoginAndPwd(params);
		}
		if ("createRegistAuthKey".equals(method)) {
			return createRegistAuthKey(params);
		}
		if ("queryMobiUsersByOwnerId".equals(method)) {
			return queryMobiUsersByOwnerId(params);
		}
		if ("queryMobiUsers".equals(method)) {
			return queryMobiUsers(params);
		}
		// remoteUserId is sent plain here, unlike the seed-encoded userIds of deleteMobiIndexes;
		// without it setOwner gets "" and changes nothing, yet still answers success.
		if ("updateMobiUserIndexes".equals(method)) {
			return setOwner(params.get("remoteUserId") == null ? "" : str(params, "remoteUserId"),
					str(params, "ownerUserId"));
		}
		// Releasing users sets their owner to "0", the value saveMobiUser gives accounts without
		// an owner.
		if ("deleteMobiIndexes".equals(method)) {
			return setOwner(seedDecode(params, "userIds"), "0");
		}
		if ("deleteMobiUser".equals(method)) {
			return deleteMobiUser(params);
		}
		if ("restoreMobiUserWhileSave".equals(method)) {
			return restoreMobiUserWhileSave(params);
		}
		if ("saveBPInit".equals(method)) {
			return saveBPInit(params);
		}
		if ("queryBPInits".equals(method)) {
			return queryBPInits(params);
		}
		if ("queryUserPwdQuestion".equals(method)) {
			return queryUserPwdQuestion(params);
		}
		if ("modifyUserPassword".equals(method)) {
			return modifyUserPassword(params);
		}
		if ("backupData".equals(method)) {
			return backupData(params);
		}
		if ("restoreDataLogin".equals(method)) {
			return restoreDataLogin(params);
		}
		if ("downloadBackupDataFile".equals(method)) {
			return downloadBackupDataFile(params);
		}
		if ("queryNewMessage".equals(method)) {
			return queryNewMessage(params);
		}
		if ("updateReceiveDate".equals(method)) {
			return updateDelivery(params, "receiveDate");
		}
		if ("updateReadDate".equals(method)) {
			return updateDelivery(params, "readDate");
		}
		if ("queryReceivesMessage".equals(method)) {
			return queryReceivesMessage(params);
		}
		if ("queryTopics".equals(method)) {
			return queryTopics(params);
		}
		if ("queryArticles".equals(method)) {
			return queryArticles(params);
		}
		if ("queryPageHelpTopics".equals(method)) {
			return queryPageHelpTopics(query);
		}
		if ("queryMessageBoardTypes".equals(method)) {
			return queryMessageBoardTypes();
		}
		if ("queryBodyParts".equals(method)) {
			return queryBodyParts();
		}
		if ("querySymptoms".equals(method)) {
			return querySymptoms(params);
		}
		if ("queryDiseaseBySymptomId".equals(method)) {
			return queryDiseaseBySymptomId(params);
		}
		if ("queryDiseaseById".equals(method)) {
			return queryDiseaseById(params);
		}
		if ("queryHotKeywords".equals(method)) {
			return queryHotKeywords(params);
		}
		if ("queryHealthTips".equals(method)) {
			return queryHealthTips(params);
		}
		if ("queryCheckRulesAndResults".equals(method)) {
			return queryCheckRulesAndResults(params);
		}
		if ("queryHealthCheckRecords".equals(method)) {
			return queryHealthCheckRecords(params);
		}
		// Deleting and restoring only flip deleteStatus; no record is removed, so a restore brings
		// it back.
		if ("deleteHealthRecord".equals(method)) {
			return markDeleted(healthRecords, seedDecode(params, "recordIds"), "1");
		}
		if ("restoreHealthCheckRecords".equals(method)) {
			return markDeleted(healthRecords, seedDecode(params, "recordIds"), "0");
		}
		if ("queryBPRecords".equals(method)) {
			return queryBPRecords(params);
		}
		if ("restoreBpRecords".equals(method)) {
			return markDeleted(bpRecords, seedDecode(params, "recordIds"), "0");
		}
		if ("writeMessage".equals(method)) {
			// 留言存下即可(见 received)
			return SUCCESS;
		}
		// Unknown methods give null, which handlePost turns into 404.
		return null;
	}

	private static String str(Map<String, Object> params, String key) {
		// Missing keys, including those that were JSON null, become "", never null.
		Object v = params.get(key);
		return v == null ? "" : v.toString();
	}

	private static long num(Map<String, Object> params, String key) {
		try {
			// Parsing through double accepts "12", "12.0" and "1e3" (1000) and cuts fractions
			// toward zero; empty or non-numeric text gives 0.
			return (long) Double.parseDouble(str(params, key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private Object saveInstallLog(Map<String, Object> params) {
		// A logId that is missing, not positive or unknown starts a new log; a known one is
		// overwritten with the new params. Example: a first call without logId gets logId 1 and
		// deviceId 100001.
		long logId = num(params, "logId");
		if (logId <= 0 || !installLogs.containsKey(Long.valueOf(logId))) {
			logId = nextLogId++;
		}
		Map<String, Object> log = new LinkedHashMap<String, Object>(params);
		log.put("logId", String.valueOf(logId));
		installLogs.put(Long.valueOf(logId), log);
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("logId", String.valueOf(logId));
		// 服务器给这台手机的编号
		reply.put("deviceId", String.valueOf(100000 + logId));
		return reply;
	}

	// ----- 用户账号

	private Map<String, String> findUser(String loginName) {
		// A linear search in creation order with case-sensitive equality; deleted accounts (status
		// "0") are found too, which lets saveMobiUser answer USER_EXISTS_FORBIDDEN.
		for (Map<String, String> u : users.values()) {
			if (u.get("loginName").equals(loginName)) {
				return u;
			}
		}
		return null;
	}

	/** 登录: 登录名与(镜像过的)明文口令; 镜像与比对都交给应用自己的 AsciiReverser 和 PasswordHasher.matches. */
	private Map<String, String> login(Map<String, Object> params) {
		Map<String, String> user = findUser(str(params, "loginName").trim());
		// The login name is trimmed but the password is not; an account whose status is "0" fails
		// just like a wrong password.
		if (user == null || "0".equals(user.get("status"))
				|| !PasswordHasher.matches(AsciiReverser.reverseAsciiChars(str(params, "password")), user.get("loginPassword"))) {
			return null;
		}
		return user;
	}

	private static String formatDate(Date d) {
		// A new SimpleDateFormat per call, since that class is not thread-safe; the text is in
		// local time.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	/** 应用的时间: 自 2012-01-01 00:00 (本地) 起的秒数. */
	private static Date secondsToDate(long seconds) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the milliseconds and the other fields before the date is set, so 0
		// seconds is exactly midnight and 86400 gives 2012-01-02 00:00 local time.
		c.clear();
		c.set(2012, 0, 1, 0, 0, 0);
		return new Date(c.getTimeInMillis() + seconds * 1000L);
	}

	private Object saveMobiUser(Map<String, Object> params) {
		long remoteId = num(params, "remoteUserId");
		String loginName = str(params, "loginName").trim();
		// An unknown remoteUserId leaves user null, so a new account with a new id is made rather
		// than one with the id sent.
		Map<String, String> user = remoteId > 0 ? users.get(Long.valueOf(remoteId)) : null;
		Map<String, String> sameName = findUser(loginName);
		// The login name may belong only to the account being saved; for another account the
		// answer depends on its status: "0" gives USER_EXISTS_FORBIDDEN, anything else
		// USER_EXISTS.
		if (sameName != null && sameName != user) {
			return "0".equals(sameName.get("status")) ? "USER_EXISTS_FORBIDDEN" : "USER_EXISTS";
		}
		// The code check applies only to new accounts with authKeyCheck "1"; the code is looked up
		// by login name (createRegistAuthKey stores it by phone number), compared after trimming,
		// and removed once used, so it works only once.
		if (user == null && "1".equals(str(params, "authKeyCheck"))) {
			String key = authKeys.get(loginName);
			if (key == null || !key.equals(str(params, "authKey").trim())) {
				return "验证码不对，请重新获取。";
			}
			authKeys.remove(loginName);
		}
		if (user == null) {
			user = new LinkedHashMap<String, String>();
			long id = nextUserId++;
			user.put("userId", String.valueOf(id));
			user.put("status", "1");
			// registedDate from the app counts seconds from 2012-01-01; without it the current
			// time is used, and it is set only when the account is created.
			user.put("registedDate", params.containsKey("registedDate")
					? formatDate(secondsToDate(num(params, "registedDate"))) : formatDate(new Date()));
			users.put(Long.valueOf(id), user);
		}
		// On both create and update every field below is overwritten; a parameter that is absent
		// becomes "".
		user.put("loginName", loginName);
		user.put("userName", str(params, "nickName"));
		user.put("loginPassword", str(params, "password"));
		user.put("sex", str(params, "sex"));
		user.put("yearOfBirth", str(params, "yearOfBirth"));
		user.put("tempCorrect", str(params, "temperatureCorrect"));
		user.put("passwordQuestion", str(params, "passwordQuestion"));
		// 答案按应用本地保存的形式存放
		user.put("passwordAnswer", AsciiReverser.reverseAsciiChars(str(params, "passwordAnswer")));
		// ownerUserId falls back to "0" only when the key is absent or was JSON null; an empty
		// string is kept as it is.
		user.put("ownerUserId", params.containsKey("ownerUserId") ? str(params, "ownerUserId") : "0");
		// Example: ownerUserType "true" gives type 8 even if dataUserType is also "true"; when
		// neither is "true" the type is 6.
		String type = "6";
		if ("true".equals(str(params, "ownerUserType"))) {
			type = "8";
		} else if ("true".equals(str(params, "dataUserType"))) {
			type = "7";
		}
		user.put("userType", type);
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("userId", user.get("userId"));
		return reply;
	}

	private Object queryMobiUserByLoginAndPwd(Map<String, Object> params) {
		Map<String, String> user = login(params);
		// The userType filter applies only when the request carries one; a mismatch answers as a
		// failed login.
		if (user != null && params.containsKey("userType") && !str(params, "userType").equals(user.get("userType"))) {
			user = null;
		}
		if (user == null) {
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			// A failed login answers userId "0" rather than an error; a successful one returns a
			// copy of every stored field.
			reply.put("userId", "0");
			return reply;
		}
		return new LinkedHashMap<String, String>(user);
	}

	private Object queryUserPwdQuestion(Map<String, Object> params) {
		Map<String, String> user = findUser(str(params, "loginName").trim());
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		// An unknown name or a userType mismatch gives an empty map; deleted accounts are still
		// answered.
		if (user != null && (!params.containsKey("userType") || str(params, "userType").equals(user.get("userType")))) {
			reply.put("loginName", user.get("loginName"));
			reply.put("passwordQuestion", user.get("passwordQuestion"));
			reply.put("passwordAnswer", user.get("passwordAnswer"));
		}
		return reply;
	}

	private Object modifyUserPassword(Map<String, Object> params) {
		// No old password or answer is checked; only an unknown name fails.
		Map<String, String> user = findUser(str(params, "loginName").trim());
		if (user == null) {
			return "failed";
		}
		user.put("loginPassword", AsciiReverser.reverseAsciiChars(str(params, "password")));
		return SUCCESS;
	}

	// ----- 用户: 验证码、所属关系、删除与恢复

	/** userIds 等参数按字符与 seed 异或传送(UserSeedEncoder), 这里还原. */
	private static String seedDecode(Map<String, Object> params, String key) {
		// Example: with seed 5 the text "4)7" turns into "1,2", since '4' ^ 5 = '1', ')' ^ 5 = ','
		// and '7' ^ 5 = '2'; a missing seed is 0 and leaves the text unchanged.
		int seed = (int) num(params, "seed");
		String v = str(params, key);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < v.length(); i++) {
			b.append((char) (v.charAt(i) ^ seed));
		}
		return b.toString();
	}

	private Object createRegistAuthKey(Map<String, Object> params) {
		String phone = str(params, "phoneNum").trim();
		if (phone.length() == 0) {
			return "failed";
		}
		// nextInt(900000) gives 0 to 899999, so codes run from 100000 to 999999, always six
		// digits; a new request for the same phone replaces the earlier code.
		String key = String.valueOf(100000 + random.nextInt(900000));
		authKeys.put(phone, key);
		return SUCCESS + "\n验证码：" + key;
	}

	private Map<String, String> userRow(Map<String, String> user) {
		// A copy, so reply handling never touches the stored row; it carries every field,
		// passwords and answers included.
		return new LinkedHashMap<String, String>(user);
	}

	private Object queryMobiUsersByOwnerId(Map<String, Object> params) {
		long encoded = num(params, "ownerUserId");
		// Example: for owner 1001 the request carries -900, since 900 ^ 0x6D is 1001; the result
		// is compared as text with the stored ownerUserId.
		String ownerId = String.valueOf((-encoded) ^ 0x6D);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> u : users.values()) {
			if (ownerId.equals(u.get("ownerUserId"))) {
				list.add(userRow(u));
			}
		}
		return list;
	}

	private Object queryMobiUsers(Map<String, Object> params) {
		// Commas around both sides make only whole ids match, so "1,2" does not find user 12.
		// Users whose ownerUserId equals the plain ownerUserId parameter are listed too, deleted
		// ones included.
		String ids = "," + seedDecode(params, "userIds") + ",";
		String ownerId = str(params, "ownerUserId");
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> u : users.values()) {
			if (ids.indexOf("," + u.get("userId") + ",") != -1
					|| (ownerId.length() > 0 && ownerId.equals(u.get("ownerUserId")))) {
				list.add(userRow(u));
			}
		}
		return list;
	}

	private Object setOwner(String userIds, String ownerId) {
		for (String id : userIds.split(",")) {
			// Blank entries are skipped and unknown ids ignored; a non-numeric id throws, and the
			// request gets 500.
			Map<String, String> u = id.trim().length() == 0 ? null : users.get(Long.valueOf(id.trim()));
			if (u != null) {
				u.put("ownerUserId", ownerId);
			}
		}
		return SUCCESS;
	}

	private Object deleteMobiUser(Map<String, Object> params) {
		for (String id : seedDecode(params, "userIds").split(",")) {
			Map<String, String> u = id.trim().length() == 0 ? null : users.get(Long.valueOf(id.trim()));
			if (u != null) {
				// Deletion only sets status "0": the account stays, keeps its name and can be
				// revived by restoreMobiUserWhileSave.
				u.put("status", "0");
			}
		}
		// The empty string is the whole reply.
		return "";
	}

	private Object restoreMobiUserWhileSave(Map<String, Object> params) {
		// The account is found by login name and reactivated, its owner and profile replaced by
		// the request's values; absent values become "".
		Map<String, String> user = findUser(str(params, "loginName").trim());
		if (user == null) {
			return "failed";
		}
		user.put("status", "1");
		user.put("ownerUserId", str(params, "ownerUserId"));
		user.put("userName", str(params, "userName"));
		user.put("sex", str(params, "sex"));
		user.put("yearOfBirth", str(params, "yearOfBirth"));
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("userId", user.get("userId"));
		return reply;
	}

	// ----- 血压校准

	private Object saveBPInit(Map<String, Object> params) {
		// A missing, non-positive or unknown id makes a new row with an id from the shared
		// counter; a known id has its row replaced whole.
		long id = num(params, "id");
		if (id <= 0 || !bpInits.containsKey(Long.valueOf(id))) {
			id = nextContentId++;
		}
		Map<String, String> row = new LinkedHashMap<String, String>();
		// Every param is stored as text, nested values as their toString; remoteUserId is then
		// replaced by userId normalized through num, so "1001.0" is stored as "1001".
		for (Map.Entry<String, Object> e : params.entrySet()) {
			row.put(e.getKey(), String.valueOf(e.getValue()));
		}
		row.remove("remoteUserId");
		row.put("id", String.valueOf(id));
		row.put("userId", String.valueOf(num(params, "remoteUserId")));
		bpInits.put(Long.valueOf(id), row);
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("id", String.valueOf(id));
		return reply;
	}

	private Object queryBPInits(Map<String, Object> params) {
		String userId = String.valueOf(num(params, "remoteUserId"));
		String type = String.valueOf(num(params, "correctType"));
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : bpInits.values()) {
			// correctType goes through num on both sides, so a stored "1" and a requested "1.0"
			// match; rows without correctType match type 0.
			if (userId.equals(row.get("userId")) && type.equals(String.valueOf(num(new HashMap<String, Object>(row), "correctType")))) {
				list.add(new LinkedHashMap<String, String>(row));
			}
		}
		return list;
	}

	// ----- 数据备份与恢复

	private Object backupData(Map<String, Object> params) {
		// Each backup needs a valid login; the two failure replies differ only in their second
		// line.
		Map<String, String> user = login(params);
		if (user == null) {
			return "failed\nlogin";
		}
		String data = str(params, "dbData");
		// Empty data, or data whose length is not a multiple of 3, is refused before anything is
		// stored.
		if (data.length() == 0 || data.length() % 3 != 0) {
			return "failed\ndata";
		}
		Long id = Long.valueOf(user.get("userId"));
		LinkedHashMap<String, String> files = backups.get(id);
		if (files == null) {
			files = new LinkedHashMap<String, String>();
			backups.put(id, files);
		}
		String base = str(params, "fileName").trim();
		String name = base;
		// Names are made unique per account: saving "db" three times gives "db", "db_1" and
		// "db_2", and the name used comes back on the reply's second line.
		for (int n = 1; files.containsKey(name); n++) {
			name = base + "_" + n;
		}
		files.put(name, data);
		return SUCCESS + "\n" + name;
	}

	private Object restoreDataLogin(Map<String, Object> params) {
		Map<String, String> user = login(params);
		if (user == null) {
			return "failed\nlogin";
		}
		// Reply lines: "success", the server user id, then each backup name in saving order.
		StringBuilder b = new StringBuilder(SUCCESS).append('\n').append(user.get("userId"));
		Map<String, String> files = backups.get(Long.valueOf(user.get("userId")));
		if (files != null) {
			for (String name : files.keySet()) {
				b.append('\n').append(name);
			}
		}
		return b.toString();
	}

	private Object downloadBackupDataFile(Map<String, Object> params) {
		// Found by remoteUserId and the exact, untrimmed file name; no login is checked here.
		Map<String, String> files = backups.get(Long.valueOf(num(params, "remoteUserId")));
		String data = files == null ? null : files.get(str(params, "fileName"));
		if (data == null) {
			return "failed\nnot found";
		}
		return SUCCESS + "\n" + data;
	}

	// ----- 在线消息

	private boolean isFor(Map<String, String> m, String userId) {
		// The id must be in the same normalized form as the stored text; callers take it through
		// num(), which turns "1001.0" into "1001".
		return "0".equals(m.get("receiverExp")) || m.get("receiverExp").equals(userId);
	}

	private Map<String, String> delivery(String userId, String messageId) {
		// An entry is created the first time a user and message pair is touched and is never
		// removed.
		String key = userId + ":" + messageId;
		Map<String, String> d = deliveries.get(key);
		if (d == null) {
			d = new HashMap<String, String>();
			deliveries.put(key, d);
		}
		return d;
	}

	private Object queryNewMessage(Map<String, Object> params) {
		long last = num(params, "lastMessageId");
		String userId = String.valueOf(num(params, "ownerUserId"));
		String now = formatDate(new Date());
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		long max = last;
		for (Map<String, String> m : messages.values()) {
			long id = Long.parseLong(m.get("id"));
			// Ids are compared as numbers, expiry as text, which works because formatDate always
			// writes the same fixed-width layout; a message drops out once its expiry is not after
			// now.
			if (id > last && isFor(m, userId) && m.get("expiredDate").compareTo(now) > 0) {
				list.add(new LinkedHashMap<String, String>(m));
				max = Math.max(max, id);
			}
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		// Without new messages maxMessageId repeats lastMessageId; with messages 4 and 5 after
		// lastMessageId 3 it becomes 5.
		reply.put("maxMessageId", String.valueOf(max));
		reply.put("messages", list);
		return reply;
	}

	private Object updateDelivery(Map<String, Object> params, String field) {
		String userId = String.valueOf(num(params, "ownerUserId"));
		String date = str(params, field);
		// ids is a plain comma list here, without seed; unknown ids are skipped, and the date is
		// stored as sent, replacing any earlier one.
		for (String id : str(params, "ids").split(",")) {
			if (id.trim().length() > 0 && messages.containsKey(Long.valueOf(id.trim()))) {
				delivery(userId, id.trim()).put(field, date);
			}
		}
		return SUCCESS;
	}

	private Object queryReceivesMessage(Map<String, Object> params) {
		String userId = String.valueOf(num(params, "ownerUserId"));
		long firstId = num(params, "firstId");
		long maxRows = num(params, "maxRows");
		List<Long> ids = new ArrayList<Long>(messages.keySet());
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Walks from the newest message back, taking only ids below firstId that reached this user
		// (have a receiveDate), and stops after maxRows rows, so a missing maxRows gives an empty
		// list.
		for (int i = ids.size() - 1; i >= 0 && list.size() < maxRows; i--) {
			Map<String, String> m = messages.get(ids.get(i));
			Map<String, String> d = deliveries.get(userId + ":" + m.get("id"));
			if (ids.get(i).longValue() < firstId && isFor(m, userId) && d != null && d.containsKey("receiveDate")) {
				Map<String, String> row = new LinkedHashMap<String, String>(m);
				row.put("receiveDate", d.get("receiveDate"));
				// readStatus is "0" once a readDate is recorded and "1" before that.
				row.put("readStatus", d.containsKey("readDate") ? "0" : "1");
				list.add(row);
			}
		}
		return list;
	}

	// ----- 在线帮助

	private Object queryTopics(Map<String, Object> params) {
		// Without keywords the children of parentId are listed, folders included; a missing
		// parentId is 0, the root.
		String parentId = String.valueOf(num(params, "parentId"));
		String keywords = str(params, "keywords").trim();
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> t : topics.values()) {
			if (keywords.length() > 0) {
				// 搜索: 标题含关键字的条目, 带上所在目录名
				if (t.get("title").indexOf(keywords) != -1 && !"1".equals(t.get("isFolder"))) {
					Map<String, String> row = new LinkedHashMap<String, String>(t);
					// A topic under the root or an unknown parent gets an empty parentNodeName.
					Map<String, String> parent = topics.get(Long.valueOf(t.get("parentId")));
					row.put("parentNodeName", parent == null ? "" : parent.get("title"));
					list.add(row);
				}
			} else if (t.get("parentId").equals(parentId)) {
				list.add(new LinkedHashMap<String, String>(t));
			}
		}
		return list;
	}

	private Object queryArticles(Map<String, Object> params) {
		String topicsId = String.valueOf(num(params, "topicsId"));
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> a : articles.values()) {
			// Content is left out; the full text is read through GET showArticle.
			if (a.get("topicsId").equals(topicsId)) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				row.put("id", a.get("id"));
				row.put("title", a.get("title"));
				list.add(row);
			}
		}
		return list;
	}

	private Object queryPageHelpTopics(Map<String, String> query) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// pageCode is read from the query string, unlike the other queries, which read the body.
		List<Long> ids = pageHelps.get(query.get("pageCode"));
		if (ids != null) {
			for (Long id : ids) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				row.put("title", articles.get(id).get("title"));
				row.put("helpArticleId", String.valueOf(id));
				list.add(row);
			}
		}
		return list;
	}

	/**
	 * Synchronized because handleGet calls it outside the lock of call(); title and content go
	 * into the page as stored, and a non-numeric articleId throws, giving 500.
	 */
	private synchronized byte[] showArticle(String articleId) throws IOException {
		Map<String, String> a = articleId == null ? null : articles.get(Long.valueOf(articleId.trim()));
		if (a == null) {
			return null;
		}
		return ("<html><head><meta charset=\"utf-8\"><title>" + a.get("title") + "</title></head><body>"
				+ a.get("content") + "</body></html>").getBytes("UTF-8");
	}

	private Object queryMessageBoardTypes() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Types are listed in creation order, each as id and typeName.
		for (Map.Entry<Long, String> e : boardTypes.entrySet()) {
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("id", String.valueOf(e.getKey()));
			row.put("typeName", e.getValue());
			list.add(row);
		}
		return list;
	}

	// ----- 疾病库

	private Object queryBodyParts() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map.Entry<Long, String> e : bodyParts.entrySet()) {
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("partId", String.valueOf(e.getKey()));
			row.put("partName", e.getValue());
			list.add(row);
		}
		return list;
	}

	private Object querySymptoms(Map<String, Object> params) {
		// The filters have a precedence: a keyword wins, then a non-zero items mask, then
		// bodyPartId. Example: items 5 matches symptoms whose mask includes 1 or 4.
		long items = num(params, "items");
		String partId = String.valueOf(num(params, "bodyPartId"));
		String keyword = str(params, "keyword").trim();
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : symptoms.values()) {
			boolean match;
			if (keyword.length() > 0) {
				match = m.get("symptomName").indexOf(keyword) != -1;
			} else if (items != 0) {
				match = (Long.parseLong(m.get("items")) & items) != 0;
			} else {
				match = m.get("partId").equals(partId);
			}
			if (match) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				row.put("symptomId", m.get("symptomId"));
				row.put("symptomName", m.get("symptomName"));
				list.add(row);
			}
		}
		return list;
	}

	/** 疾病的名称、简介或关键字含检索词中的任何一个. */
	private boolean matches(Map<String, String> d, String keyword) {
		if (keyword.length() == 0) {
			return true;
		}
		Map<String, String> k = diseaseKeywords.get(Long.valueOf(d.get("diseaseId")));
		// The search text is split on spaces, semicolons, ASCII and full-width commas and the
		// ideographic enumeration comma, so "发热，咳嗽" becomes two words; one word found in the name,
		// the description or any keyword is enough, and the letters are not searched.
		for (String word : keyword.split("[ ;,，、]+")) {
			if (word.length() == 0) {
				continue;
			}
			if (d.get("diseaseName").indexOf(word) != -1 || d.get("description").indexOf(word) != -1) {
				return true;
			}
			if (k != null) {
				for (String kw : k.keySet()) {
					if (kw.indexOf(word) != -1) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private Object queryDiseaseBySymptomId(Map<String, Object> params) {
		String symptomId = String.valueOf(num(params, "symptomId"));
		String keyword = str(params, "keyword").trim();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, Map<String, String>> e : diseaseSymptoms.entrySet()) {
			// The stored key is "symptomId:diseaseId", so ids[0] is the symptom and ids[1] the
			// disease; results follow the order links were made, each with that link's three
			// flags.
			String[] ids = e.getKey().split(":");
			Map<String, String> d = diseases.get(Long.valueOf(ids[1]));
			if (ids[0].equals(symptomId) && d != null && matches(d, keyword)) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("diseaseId", d.get("diseaseId"));
				row.put("diseaseCode", d.get("diseaseCode"));
				row.put("diseaseName", d.get("diseaseName"));
				row.put("description", d.get("description"));
				row.put("diseaseSymptom", new LinkedHashMap<String, String>(e.getValue()));
				list.add(row);
			}
		}
		return list;
	}

	private Object queryDiseaseById(Map<String, Object> params) {
		// The id is tried first; failing that, the code is, and with several diseases of that code
		// the last one added wins. Nothing found gives an empty map.
		Map<String, String> d = diseases.get(Long.valueOf(num(params, "diseaseId")));
		if (d == null) {
			String code = str(params, "diseaseCode");
			for (Map<String, String> x : diseases.values()) {
				if (x.get("diseaseCode").equals(code)) {
					d = x;
				}
			}
		}
		return d == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(d);
	}

	private Object queryHotKeywords(Map<String, Object> params) {
		String symptomId = String.valueOf(num(params, "symptomId"));
		long max = num(params, "maxResults");
		java.util.TreeMap<String, String> sorted = new java.util.TreeMap<String, String>();
		for (String key : diseaseSymptoms.keySet()) {
			String[] ids = key.split(":");
			Map<String, String> k = diseaseKeywords.get(Long.valueOf(ids[1]));
			if (ids[0].equals(symptomId) && k != null) {
				for (Map.Entry<String, String> e : k.entrySet()) {
					// The TreeMap key puts the letters before a tab and the keyword, so results
					// sort by letters, then keyword, and a keyword shared by several diseases of
					// this symptom appears once. Example: "咳嗽" with "ks" and "发热" with "fr" come
					// out with "fr" first.
					sorted.put(e.getValue() + "\t" + e.getKey(), e.getKey());
				}
			}
		}
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			// A missing maxResults is 0, so the list comes back empty.
			if (list.size() >= max) {
				break;
			}
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("letters", e.getKey().substring(0, e.getKey().indexOf('\t')));
			row.put("keyword", e.getValue());
			list.add(row);
		}
		return list;
	}

	// ----- 健康提示与检测规则

	private Object queryHealthTips(Map<String, Object> params) {
		// Matching is on whole entries of a comma list: items "temperature,spo2" finds tips for
		// either item, in the order added.
		String items = "," + str(params, "items") + ",";
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> t : healthTips) {
			if (items.indexOf("," + t.get("item") + ",") != -1) {
				list.add(new LinkedHashMap<String, String>(t));
			}
		}
		return list;
	}

	private Object queryCheckRulesAndResults(Map<String, Object> params) {
		// items names the lists wanted: "checkRules,cloudsReports" gives both, and a value naming
		// neither gives an empty object.
		String items = "," + str(params, "items") + ",";
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		if (items.indexOf(",checkRules,") != -1) {
			reply.put("checkRules", new ArrayList<Map<String, String>>(checkRules));
		}
		if (items.indexOf(",cloudsReports,") != -1) {
			reply.put("cloudsReports", new ArrayList<Map<String, String>>(cloudsReports));
		}
		return reply;
	}

	// ----- 健康检测记录

	/** 用户在 beginDate..endDate(含当天)内的记录; deleteStatus 为 1 时只列已删除的, 否则只列未删除的. */
	private Object queryHealthCheckRecords(Map<String, Object> params) {
		// Health records are filtered by whole days, "yyyy-MM-dd" widened up to 23:59:59 on the
		// end day, and each row leaves out userId.
		return userRecords(healthRecords, params, str(params, "beginDate") + " 00:00:00",
				str(params, "endDate") + " 23:59:59", "userId");
	}

	/** 血压记录: 用户(remoteUserId)在 beginDate..endDate(yyyy-MM-dd HH:mm:ss)内, 删除状态为 deleteStatus 的记录. */
	private Object queryBPRecords(Map<String, Object> params) {
		// Here begin and end are full timestamps, and userId stays in each row.
		return userRecords(bpRecords, params, str(params, "beginDate"), str(params, "endDate"));
	}

	/**
	 * records 中用户(remoteUserId)在 begin..end(yyyy-MM-dd HH:mm:ss)内检测、删除状态为 deleteStatus 的记录,
	 * 不带 deleteStatus 和 dropped 各项.
	 */
	private static Object userRecords(Map<Long, Map<String, String>> records, Map<String, Object> params,
			String beginDate, String endDate, String... dropped) {
		String userId = String.valueOf(num(params, "remoteUserId"));
		// Any deleteStatus other than 1, a missing one included, selects records not deleted.
		String deleted = num(params, "deleteStatus") == 1 ? "1" : "0";
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date begin = f.parse(beginDate);
			Date end = f.parse(endDate);
			for (Map<String, String> row : records.values()) {
				// checkDate counts seconds from 2012-01-01 local time; the range is inclusive at
				// both ends, and a record without checkDate counts as that starting moment.
				Date checkDate = secondsToDate(num(new HashMap<String, Object>(row), "checkDate"));
				if (userId.equals(row.get("userId")) && deleted.equals(row.get("deleteStatus"))
						&& !checkDate.before(begin) && !checkDate.after(end)) {
					Map<String, String> r = new LinkedHashMap<String, String>(row);
					r.remove("deleteStatus");
					for (String key : dropped) {
						r.remove(key);
					}
					list.add(r);
				}
			}
		} catch (java.text.ParseException e) {
			// A date that does not parse answers the text "error" instead of a list.
			return "error";
		}
		return list;
	}

	/** 把 ids 所列的记录标为已删除("1")或恢复("0"), 回答 "success\n" 加上 ids; 一条也没有时 "failed". */
	private static Object markDeleted(Map<Long, Map<String, String>> records, String ids, String status) {
		boolean found = false;
		// ids arrive seed-decoded from call() and are echoed as decoded, as in "success\n3,4";
		// blank entries are skipped, and an id that is not a number throws, giving 500.
		for (String id : ids.split(",")) {
			Map<String, String> r = id.trim().length() == 0 ? null : records.get(Long.valueOf(id.trim()));
			if (r != null) {
				r.put("deleteStatus", status);
				found = true;
			}
		}
		return found ? SUCCESS + "\n" + ids : "failed";
	}
}
