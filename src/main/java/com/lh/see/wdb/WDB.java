/*
 * Declares the Java side of a native word library: every method is static native and bound to the
 * see-wdb shared library that the static block loads. Words travel as short ids and dates as ints,
 * which the Date_ calls convert to and from year, month and day. Richer results come back as the
 * holder classes Word, HisWord, WTRWord and HisDate. Many calls, such as Study_ansRight or
 * Select_end, take no word id, so they can only act on state that the native side keeps between
 * calls.
 */
package com.lh.see.wdb;

//底层词库的 JNI 接口
public class WDB
{
	static {
		// On Android this loads libsee-wdb.so. If the library cannot be found, the
		// UnsatisfiedLinkError escapes the class initializer unwrapped, and later uses of WDB fail
		// with NoClassDefFoundError.
		System.loadLibrary("see-wdb");
	}
	
	//###############################################################
	//############################## DRM ############################
	//###############################################################
	//---- 生成本设备的设备码
	public static native int DRM_gen_devcode();
	
	/**
	 * Payment.active passes the user's code together with the device code from DRM_gen_devcode,
	 * and only a true result makes it store the paid flag.
	 */
	public static native boolean DRM_check(int activation_code, int dev_code);
	public static native boolean DRM_is_payimg_good(String path);
		
	//###############################################################
	//############################## WDB ############################
	//###############################################################
	//---- 初始化,参数为词库目录
	public static native boolean Module_init(String wdbdir);
	/**
	 * These Module_new calls take and return nothing, so their only effect is on state inside the
	 * native library.
	 */
	public static native void Module_newStudy();
	public static native void Module_newSelect();
	public static native void Module_newSpell();
	public static native void Module_newSent();
		
	//###############################################################
	//########################### History ###########################
	//###############################################################
	//---- 得到今天的日期
	public static native int Date_getTodayDate();
	//---- 把 date 转换为年、月、日
	public static native HisDate Date_date2ymd(int date);
	//---- 把年、月、日转换为 date
	public static native int Date_ymd2date(short year,short month,short day);
	
	public static native void History_resetHistory();
	public static native int History_getTodayNewNum();
	/**
	 * Dates come back as ints, the same form that History_getHisWordByDate, Date_date2ymd and the
	 * Select, Spell and Sent start calls accept.
	 */
	public static native int[] History_getAllDate();
	//---- 得到指定日期的 HisWord
	public static native HisWord[] History_getHisWordByDate(int date);
	/**
	 * Unlike History_getHisWordByDate, this takes no date, and each HisWord it returns carries its
	 * own int date field.
	 */
	public static native HisWord[] History_getAllHisWord();
		
	//###############################################################
	//############################## Comment ########################
	//###############################################################
	//---- 绑定混淆词
	public static native void Comment_bindConfuseWord(short masterid,short slaveid);
	//---- 取消绑定,解绑
	public static native void Comment_unbindConfuseWord(short masterid,short slaveid); 
	//---- 获取混淆词
	public static native short[] Comment_getConfuseWords(short wordid);
	
	//---- 对该词进行评论
	public static native void Comment_setComment(short wordid, String cmt);
	//---- 获取对该词的评论
	public static native String Comment_getComment(short wordid);
	
	//###############################################################
	//############################## WTR ############################
	//###############################################################
	//---- 把 word 加入 WTR 列表
	public static native void WTR_add_to_WTRList(short wordid);
	/**
	 * Takes the same short word id as WTR_add_to_WTRList; WTR_getTotalWTRs reports list members as
	 * WTRWord records.
	 */
	public static native void WTR_remove_from_WTRList(short wordid);
	//---- 得到今天复习的单词
	public static native short[] WTR_getTodayWTRs();
	//---- 得到所有复习单词
	public static native WTRWord[] WTR_getTotalWTRs();

	//###############################################################
	//############################## CouLoadManager ############################
	//###############################################################
	/*加载单词表文件*/ 
	public static native boolean Course_loadCou(String coufilepath);
	/**
	 * Takes a path, as Course_loadCou does; WDBInstaller.getCourseFiles returns bare .cou names
	 * without the folder that getWDBdir supplies.
	 */
	public static native String Course_getDesc(String coufilepath);
	public static native void Course_resetCourse();
	//---- 随机选取一个单词
	public static native short Course_randomReadWord();
	//---- 学习计划中的总单词数
	public static native int Course_getTotalCouWordNum();
	//---- 学习计划中剩余的单词数
	public static native int Course_getRemainCouWordNum();
	
	//###############################################################
	//############################## Study ############################
	//###############################################################
	//---- 开始学习,num 为这一次的学习量
	public static native boolean Study_start(int num);
	//---- 获取下一个单词
	public static native short Study_getNextWord();
	//---- 认识
	public static native void Study_ansRight();
	//---- 不认识
	public static native void Study_ansWrong();
	//---- 获取当前剩余学习任务
	public static native int Study_getCurrentRemainNum();
	
	//---- 结束本次学习
	public static native boolean Study_end();
	
	//###############################################################
	//#################### Pause ##############################
	//###############################################################
	public static native void Pause_pauseSelect();
	/**
	 * Each mode has the same trio: a pause call, a boolean restartable check, and a restart that
	 * returns an int. Pause_resetPause takes no mode argument.
	 */
	public static native boolean Pause_isSelectRestartable();
	public static native int Pause_restartSelect();
	public static native void Pause_pauseSpell();
	public static native boolean Pause_isSpellRestartable();
	public static native int Pause_restartSpell();
	public static native void Pause_pauseSent();
	public static native boolean Pause_isSentRestartable();
	public static native int Pause_restartSent();
	public static native void Pause_pauseStudy();
	public static native boolean Pause_isStudyRestartable();
	public static native int Pause_restartStudy();
	public static native void Pause_resetPause();
	//###############################################################
	//#################### Select ##############################
	//###############################################################
	public static native boolean Select_start(boolean isfami,boolean isnewstart,int date);
	/**
	 * Select_start, Spell_start and Sent_start share one signature of two flags and an int date.
	 * The answer calls take no id, so which word they grade is held on the native side.
	 */
	public static native short Select_nextWord();
	public static native void Select_ansRight();
	public static native void Select_ansWrong();
	public static native void Select_end();
	public static native boolean Select_getCurWordMode();
	public static native short Select_getCurWordID();
	public static native int Select_getRemainNum();
	
	//###############################################################
	//############################## Spell #################################
	//###############################################################
	public static native boolean Spell_start(boolean isfami,boolean isnewstart,int date);
	
	//---- 获取空缺的长度
	public static native int Spell_getblanklen();
	//---- 获取空缺的位置
	public static native int Spell_getblankpos();
	//---- 移向下一个单词
	public static native short Spell_nextWord();
	/**
	 * Spell grading follows the same no-argument pattern; the blank position and length come as
	 * ints from the two getters above.
	 */
	public static native void Spell_ansRight();
	public static native void Spell_ansWrong();
	public static native void Spell_end();
	public static native int Spell_getRemainNum();
	
	//###############################################################
	//############################## Sent #################################
	//###############################################################
	public static native boolean Sent_start(boolean isfami,boolean isnewstart,int date);
	/**
	 * Sent_nextSent returns text rather than an id, so this is the only call in the sentence group
	 * that yields the current word's short id.
	 */
	public static native short Sent_getCurWordID();
	//---- 获取下一个例句
	public static native String Sent_nextSent();
	public static native void Sent_ansRight();
	public static native void Sent_ansWrong();
	public static native void Sent_end();
	public static native int Sent_getRemainNum();
	
	//###############################################################
	//############################## Query ############################
	//###############################################################
	//---- 输入单词,返回 Word 的对象
	public static native Word WDB_getWord(String word);
	/**
	 * This overload is chosen when the argument is a short, so an int id must be cast, as in
	 * WDB_getWord((short) 5); a String argument picks the lookup by spelling.
	 */
	public static native Word WDB_getWord(short wordid);
	//---- 输入单词,返回 wordid
	public static native short WDB_getWordId(String word);
	//---- 输入关键词,返回匹配的单词
	public static native Word[] WDB_search(String word);
	//---- 返回该词典共有多少词
	public static native int WDB_getWordNum();
}
