/*
 * Gathers the app's shared constants as static finals: preference key names, a log tag, UI label
 * strings, numeric result codes for login, registration and question posting, page sizes, and
 * string tokens naming fetch, search and list modes. Nothing here holds state or runs logic; other
 * classes read these values by name.
 */
package com.dr361.wubaby.data;

/**.收纳软件内会用到的一些参数，方便以后修改
 */
public class CommonData
{

	public static final String LICENSE_UID = "LICENSE_UID";
	public static final int LICENSE_UID_INT = 8536241;
	public static final String LICENSE = "PREF_LICENSE";
	public static final String PREF_UID = "uid";
	public static final String PREF_PASSWORD = "password";
	public static final String PREF_USCORE = "score";
	public static final String PREF_USERNAME = "username";	//用户名

	public static final String TAG = "5UBaby";
	public static final String WUBABY_PREFERENCE = "5ubaby";

	public static final String LOGIN = "登录";
	public static final String REGISTER = "注册";
	public static final String MORE = "更多...";

	public static final String share_app_content = "5U家庭医生，呵护全家健康！http://www.familyclinic.example";

	/******************* Passport fields ****************************************/
	public static final int LOGIN_USER_NOT_EXIST = -1;
	/**
	 * Login failure codes are negative and distinct from each other.
	 */
	public static final int LOGIN_PASSWORD_ERROR = -2;
	public static final int LOGIN_UNKNOW_ERROR = -255;

	/**
	 * Registration codes reuse -1 and -2 with meanings different from the login codes, so a result
	 * code must be read against the request that produced it.
	 */
	public static final int REGIST_INVALID_USER = -1;
	public static final int REGIST_INVALID_WORDS = -2;
	public static final int REGIST_USER_EXIST = -3;
	public static final int REGIST_INVALID_EMAIL = -4;
	public static final int REGIST_NOT_ALLOWED_EMAIL = -5;
	public static final int REGIST_EMAIL_EXIST = -6;
	public static final int REGIST_UNKNOW_ERROR = -99;

	/******************************** Wubaby related *****************************************************/
	public static final String SERVER = "http://www.familyclinic.example/api/babyhealthy/";
	
	public static final int QUESTION_PAGE_SIZE= 6;	//每页显示问题条目个数
	public static final int DOCTOR_PAGE_SIZE = 4;	//每页显示医生条目个数
	public static final int POST_QUESTION_FAILED = 0;
	public static final int POST_QUESTION_SUCCESS = 1;
	/**
	 * Each mode token is a distinct string, so string comparisons can tell every fetch, search and
	 * list mode apart.
	 */
	public static final String FETCH_ALL = "fetch_all";
	public static final String FETCH_QA = "fetch_qa";
	public static final String FETCH_BAODIAN = "fetch_baodian";
	public static final String SEARCH_ALL = "search_all";
	public static final String SEARCH_DOCTOR = "search_doctor";
	public static final String SEARCH_QA = "search_qa";
	public static final String SEARCH_BAODIAN = "search_baodian";
	public static final String HOT_LIST = "hot_list";
	public static final String MY_FAVORITES = "my_favorites";
	public static final String MY_QUESTIONS = "my_questions";

}
