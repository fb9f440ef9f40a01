/*
 * Builds the form-parameter lists sent for each server action and turns the server's JSON replies
 * back into model objects or integer codes. Every builder starts with an "action" pair naming the
 * operation, and most then add uid, username and password taken from a User, always in that order,
 * before any action-specific fields. Extractors read lists and arrays through the shared Gson
 * instance and single fields such as "ret", "uid", "aid" or "content" through org.json. Most of
 * them fall back to an empty collection, "", 0 or a CommonData error code when the body is empty
 * or cannot be parsed. toMd5 is a standalone helper that returns a lowercase hex digest.
 */
package com.dr361.wubaby.data;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DataTranslator {
	/**
	 * Shared by every Gson-based extractor below, so it must stay configured the same for all of
	 * them; transient and static fields are skipped, so only instance fields of the model classes
	 * map to JSON keys.
	 */
	public static Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
			Modifier.TRANSIENT, Modifier.STATIC).create();

	public static List<NameValuePair> createHotListPara() {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		// Sends the action alone with no paging fields; the overload below adds "page" and
		// "num_per_page" as decimal strings.
		NameValuePair action = new BasicNameValuePair("action", "Get_Hot_List");
		pairList.add(action);
		return pairList;
	}

	public static List<NameValuePair> createHotListPara(int targetPage, int size) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action", "Get_Hot_List");
		pairList.add(action);
		NameValuePair page = new BasicNameValuePair("page",
				String.valueOf(targetPage));
		pairList.add(page);
		NameValuePair number = new BasicNameValuePair("num_per_page",
				String.valueOf(size));
		pairList.add(number);
		return pairList;
	}

	public static List<NameValuePair> createScore(User user) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		// The uid/username/password trio is copied straight from the User and repeats in this
		// order in most builders that follow.
		NameValuePair action = new BasicNameValuePair("action", "Get_Score");
		pairList.add(action);
		NameValuePair id = new BasicNameValuePair("uid",
				String.valueOf(user.getUID()));
		pairList.add(id);
		NameValuePair name = new BasicNameValuePair("username",
				user.getUserName());
		pairList.add(name);
		NameValuePair password = new BasicNameValuePair("password",
				user.getPassword());
		pairList.add(password);
		return pairList;
	}

	public static ArrayList<Question> extractQuestionData(String JSONData)
			throws JsonParseException {
		ArrayList<Question> questionList = new ArrayList<Question>();
		Type type = new TypeToken<ArrayList<Question>>() {
		}.getType();
		// Gson builds an ArrayList for this TypeToken; a body that is not a JSON array of question
		// objects throws JsonParseException to the caller.
		questionList = gson.fromJson(JSONData, type);
		// An empty response parses to null; it is an empty list.
		if (questionList == null)
			questionList = new ArrayList<Question>();
		return questionList;
	}

	public static ArrayList<Question> extractMyQuestionData(String JSONData,
			User user) throws JsonParseException {
		ArrayList<Question> questionList = new ArrayList<Question>();
		Type type = new TypeToken<ArrayList<Question>>() {
		}.getType();
		questionList = gson.fromJson(JSONData, type);
		if (questionList == null)
			questionList = new ArrayList<Question>();
		// Sets every parsed question's uid to the requesting user's uid, whatever uid the JSON
		// carried.
		for (int i = 0; i < questionList.size(); i++) {
			questionList.get(i).setUid(user.getUID());
		}

		return questionList;
	}

	/**
	 * 创建医生分类jsonpair数据
	 * 
	 * @return
	 */
	public static List<NameValuePair> createListDoctorCategorytPara() {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action",
				"Get_Doctor_Category");
		pairList.add(action);
		return pairList;
	}

	/**
	 * 提取json格式的医生分类数据，返回一个DoctorCategory数组
	 * 
	 * @param JSONData
	 * @return
	 * @throws JsonParseException
	 */
	public static DoctorCategory[] extractDoctorCategoryData(String JSONData)
			throws JsonParseException {
		DoctorCategory[] doctorCategoryArray;
		// Parses straight into an array class, so no TypeToken is needed; Gson returns null for an
		// empty body, which is replaced by a zero-length array.
		doctorCategoryArray = gson.fromJson(JSONData, DoctorCategory[].class);
		if (doctorCategoryArray == null)
			doctorCategoryArray = new DoctorCategory[0];
		return doctorCategoryArray;
	}

	/**
	 * 提取json格式的宝典数据，返回一个列表
	 * 
	 * @param JSONData
	 * @return
	 * @throws JsonParseException
	 */
	public static ArrayList<Question> extractBaodianData(String JSONData)
			throws JsonParseException {
		BaoDian[] tempArray;
		tempArray = gson.fromJson(JSONData, BaoDian[].class);
		if (tempArray == null)
			tempArray = new BaoDian[0];
		// Presized to the parsed count because each BaoDian becomes exactly one Question.
		ArrayList<Question> questionList = new ArrayList<Question>(
				tempArray.length);
		Log.d("5UBaby", "baodian length is " + tempArray.length);
		for (int i = 0; i < tempArray.length; i++) {
			Log.d("5UBaby", "current is " + i);
			Question question = new Question();
			// Entries built here get qid 0 and keep their own id in bid instead.
			question.setQid(0);
			question.setUid(tempArray[i].getUid());
			question.setBid(tempArray[i].getBid());
			// Agency and author are joined with no separator, e.g. agency "A" and author "B" give
			// "AB"; a null part shows up as the text "null".
			question.setUsername(tempArray[i].getAgency()
					+ tempArray[i].getAuthor());
			question.setSubject(tempArray[i].getSubject());
			question.setCotent(tempArray[i].getContent());
			question.setViewCnt(tempArray[i].getViewCnt());
			questionList.add(question);
		}
		return questionList;
	}

	public static List<NameValuePair> createMyQuestionsPara(User user) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action",
				"Get_My_Questions");
		pairList.add(action);
		NameValuePair id = new BasicNameValuePair("uid",
				String.valueOf(user.getUID()));
		pairList.add(id);
		NameValuePair name = new BasicNameValuePair("username",
				user.getUserName());
		pairList.add(name);
		NameValuePair password = new BasicNameValuePair("password",
				user.getPassword());
		pairList.add(password);
		return pairList;
	}

	public static List<NameValuePair> createMyQuestionsPara(User user,
			int targetPage, int size) {
		// Same fields as the unpaged overload, with "page" and "num_per_page" appended after the
		// credentials.
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action",
				"Get_My_Questions");
		pairList.add(action);
		NameValuePair id = new BasicNameValuePair("uid",
				String.valueOf(user.getUID()));
		pairList.add(id);
		NameValuePair name = new BasicNameValuePair("username",
				user.getUserName());
		pairList.add(name);
		NameValuePair Password = new BasicNameValuePair("password",
				user.getPassword());
		pairList.add(Password);
		NameValuePair page = new BasicNameValuePair("page",
				String.valueOf(targetPage));
		pairList.add(page);
		NameValuePair number = new BasicNameValuePair("num_per_page",
				String.valueOf(size));
		pairList.add(number);
		return pairList;
	}

	public static List<NameValuePair> createListDoctorPara(User user,
			String pattern, int i) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		// Shares the "Search" action with other builders but sends the term as "search_pattern"; i
		// is the page number, and the page size always comes from CommonData.DOCTOR_PAGE_SIZE.
		NameValuePair action = new BasicNameValuePair("action", "Search");
		pairList.add(action);

		NameValuePair id = new BasicNameValuePair("uid",
				String.valueOf(user.getUID()));
		pairList.add(id);
		NameValuePair name = new BasicNameValuePair("username",
				user.getUserName());
		pairList.add(name);
		NameValuePair password = new BasicNameValuePair("password",
				user.getPassword());
		pairList.add(password);
		NameValuePair searchPattern = new BasicNameValuePair("search_pattern",
				pattern);
		pairList.add(searchPattern);
		NameValuePair page = new BasicNameValuePair("page", String.valueOf(i));
		pairList.add(page);
		NameValuePair size = new BasicNameValuePair("num_per_page",
				String.valueOf(CommonData.DOCTOR_PAGE_SIZE));
		pairList.add(size);
		return pairList;
	}

	public static ArrayList<User> extractUserData(String JSONData)
			throws JsonParseException {
		ArrayList<User> userList = new ArrayList<User>();
		Type type = new TypeToken<ArrayList<User>>() {
		}.getType();
		// There is no null check here, so callers must handle a null list when the body is empty.
		userList = gson.fromJson(JSONData, type);
		return userList;
	}

	public static List<NameValuePair> createListMyFollowPara(User user) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action", "Get_My_Follow");
		pairList.add(action);
		NameValuePair id = new BasicNameValuePair("uid",
				String.valueOf(user.getUID()));
		pairList.add(id);
		NameValuePair name = new BasicNameValuePair("username",
				user.getUserName());
		pairList.add(name);
		NameValuePair password = new BasicNameValuePair("password",
				user.getPassword());
		pairList.add(password);
		return pairList;
	}

	// 选中最佳答案
	public static List<NameValuePair> createSetBestAnwserPara(User user, int aid) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action",
				"Choose_Best_Answer");
		pairList.add(action);
		NameValuePair id = new BasicNameValuePair("uid",
				String.valueOf(user.getUID()));
		pairList.add(id);
		NameValuePair name = new BasicNameValuePair("username",
				user.getUserName());
		pairList.add(name);
		NameValuePair password = new BasicNameValuePair("password",
				user.getPassword());
		pairList.add(password);
		// aid identifies the answer being marked best.
		NameValuePair answer = new BasicNameValuePair("aid",
				String.valueOf(aid));
		pairList.add(answer);
		return pairList;
	}

	// 我的回答
	public static List<NameValuePair> createMyAnwsersPara(User user) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action",
				"Get_My_Answers");
		pairList.add(action);
		NameValuePair id = new BasicNameValuePair("uid",
				String.valueOf(user.getUID()));
		pairList.add(id);
		NameValuePair name = new BasicNameValuePair("username",
				user.getUserName());
		pairList.add(name);
		NameValuePair password = new BasicNameValuePair("password",
				user.getPassword());
		pairList.add(password);
		// Page and size are fixed at 1 and 4, so this always asks for the first four answers;
		// listMyAnwsersPara sends the same action without any paging fields.
		NameValuePair page = new BasicNameValuePair("page", "1");
		pairList.add(page);
		NameValuePair number = new BasicNameValuePair("num_per_page", "4");
		pairList.add(number);
		return pairList;
	}

	public static List<NameValuePair> listMyAnwsersPara(User user) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action",
				"Get_My_Answers");
		pairList.add(action);
		NameValuePair id = new BasicNameValuePair("uid",
				String.valueOf(user.getUID()));
		pairList.add(id);
		NameValuePair name = new BasicNameValuePair("username",
				user.getUserName());
		pairList.add(name);
		NameValuePair password = new BasicNameValuePair("password",
				user.getPassword());
		pairList.add(password);
		return pairList;
	}

	public static List<NameValuePair> createResgisterPara(String username,
			String password, String email) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action", "Regist");
		pairList.add(action);
		NameValuePair name = new BasicNameValuePair("username", username);
		pairList.add(name);
		NameValuePair pass = new BasicNameValuePair("password", password);
		pairList.add(pass);
		NameValuePair em = new BasicNameValuePair("email", email);
		pairList.add(em);
		// Accounts created through this builder always send type "0".
		NameValuePair type = new BasicNameValuePair("type", "0");
		pairList.add(type);
		return pairList;
	}

	public static int extractRegistUID(String JSONData) {
		// Starts at CommonData.REGIST_UNKNOW_ERROR and keeps it when the body is empty, is not
		// JSON, or has no integer "uid"; otherwise the server's uid is returned.
		int uid = CommonData.REGIST_UNKNOW_ERROR;
		if (JSONData == null || JSONData.length() == 0) {
			return uid;
		} else {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(JSONData);
				uid = jsonObject.getInt("uid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return uid;
		}
	}

	public static List<NameValuePair> createLoginPara(String username,
			String password, String uid) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action", "Login");
		pairList.add(action);
		NameValuePair name = new BasicNameValuePair("username", username);
		pairList.add(name);
		// uid arrives already as a string and is placed between username and password.
		NameValuePair type = new BasicNameValuePair("uid", uid);
		pairList.add(type);
		NameValuePair pass = new BasicNameValuePair("password", password);
		pairList.add(pass);
		return pairList;
	}

	public static List<NameValuePair> createVersionPara() {
		// Returns an empty mutable list, so the request carries no action or fields at all.
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		return pairList;
	}

	public static int extractLoginResponse(String data) {
		// Empty bodies and parse failures both yield CommonData.LOGIN_UNKNOW_ERROR; otherwise the
		// integer "ret" is returned unchanged.
		int description = CommonData.LOGIN_UNKNOW_ERROR;
		if (data == null || data.length() == 0) {
			return CommonData.LOGIN_UNKNOW_ERROR;
		}
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(data);
			description = jsonObject.getInt("ret");
		} catch (JSONException e) {
			Log.e("5UBaby", "extractLoginResponse", e);
		}
		return description;
	}

	/**
	 * 创建读取文件名称的Namevaluepair数据
	 * 
	 * @param path
	 * @return
	 */
	public static List<NameValuePair> createGetDirPara(String path) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action_pair = new BasicNameValuePair("action", "Get_Dir");
		pairList.add(action_pair);
		NameValuePair path_pair = new BasicNameValuePair("path", path);
		pairList.add(path_pair);
		return pairList;
	}

	/**
	 * 将json数据转换为Map,key值为文件名称，value为true:文件夹；value为false：文件
	 * 
	 * @param JSONData
	 * @return
	 */
	public static Map<String, Boolean> extractGetDirResponse(String JSONData) {
		Map<String, Boolean> fileMap = new HashMap<String, Boolean>();
		if (JSONData == null || JSONData.length() == 0) {
			return fileMap;
		}
		try {
			// Each top-level key is a file name; the value "Dir", after trimming and compared
			// case-sensitively, marks a folder and anything else a file, e.g.
			// {"a":"Dir","b.txt":"File"} gives a→true and b.txt→false.
			JSONObject jsonObject = new JSONObject(JSONData);
			Iterator<String> fileNames = jsonObject.keys();
			while (fileNames.hasNext()) {
				String name = fileNames.next();
				String value = jsonObject.getString(name);
				Log.d("5UBaby", "key is " + name);
				Log.d("5UBaby", "value is " + value);
				if (value.trim().equals("Dir")) {
					fileMap.put(name, true);
				} else {
					fileMap.put(name, false);
				}
			}
		} catch (JSONException e) {
			// Invalid JSON leaves the map empty; because the try also covers the loop, a failure
			// part-way keeps the entries already added.
			Log.e("5UBaby", "extractGetDirResponse", e);
		}
		return fileMap;
	}

	public static List<NameValuePair> createGetCategoryPara() {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action",
				"Get_Category_List");
		pairList.add(action);
		return pairList;
	}

	public static List<NameValuePair> createGetCategoryPara1(int id, int level) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action",
				"Get_Category_List");
		pairList.add(action);
		// Adds the parent category id and level to the same category-list action that
		// createGetCategoryPara sends alone.
		NameValuePair parentID = new BasicNameValuePair("parentid",
				String.valueOf(id));
		pairList.add(parentID);
		NameValuePair l = new BasicNameValuePair("level",
				String.valueOf(level));
		pairList.add(l);
		return pairList;
	}
	
	/**
	 *  mode是level
	 * @param data
	 * @param mode
	 * @return
	 */
	public static ArrayList<Category> extractGetCategoryResponse(String data,
			int mode) {
		ArrayList<Category> category = new ArrayList<Category>();
		Type type = new TypeToken<List<Category>>() {
		}.getType();
		category = gson.fromJson(data, type);
		if (category == null)
			category = new ArrayList<Category>();
		// With mode 1 only level-1 categories survive, removed through the iterator so the list is
		// never changed behind it; any other mode returns the full list, e.g. levels [1,2,1] with
		// mode 1 leave two entries.
		Iterator<Category> i = category.iterator();
		if (mode == 1) {
			while (i.hasNext()) {
				Category cat = i.next();
				if (cat.getLevel() != 1) {
					i.remove();
				}
			}
		} else {
			return category;
		}
		return category;
	}

	public static ArrayList<Category> extractGetCategoryResponse1(String data,
			int mode) {
		ArrayList<Category> category = new ArrayList<Category>();
		Type type = new TypeToken<List<Category>>() {
		}.getType();
		category = gson.fromJson(data, type);
		if (category == null)
			category = new ArrayList<Category>();
		Iterator<Category> i = category.iterator();
		// Same as extractGetCategoryResponse but for level 2: mode 2 keeps only level-2 categories
		// and any other mode returns the list unfiltered.
		if (mode == 2) {
			while (i.hasNext()) {
				Category cat = i.next();
				if (cat.getLevel() != 2) {
					i.remove();
				}
			}
		} else {
			return category;
		}
		return category;
	}
	
	
	/**
	 * 创建提问的namevalue对
	 * 
	 * @param question
	 * @return
	 */
	public static List<NameValuePair> createPostQuestionPara(Question question) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action", "Post_Question");
		pairList.add(action);
		// Credentials come from the Question itself rather than a User, so the caller must fill
		// uid, username and password on it before building this list.
		NameValuePair id = new BasicNameValuePair("uid",
				String.valueOf(question.getUid()));
		pairList.add(id);
		NameValuePair name = new BasicNameValuePair("username",
				question.getUsername());
		pairList.add(name);
		NameValuePair password = new BasicNameValuePair("password",
				question.getPassword());
		pairList.add(password);
		NameValuePair to_uid = new BasicNameValuePair("to_uid",
				String.valueOf(question.getTo_uid()));
		pairList.add(to_uid);
		NameValuePair to_type = new BasicNameValuePair("to_type",
				String.valueOf(question.getTo_type()));
		pairList.add(to_type);
		NameValuePair annonymous = new BasicNameValuePair("anonymous",
				String.valueOf(question.getAnonymous()));
		pairList.add(annonymous);
		// time_limit is passed through as the getter returns it, while the numeric fields go
		// through String.valueOf.
		NameValuePair timeLimit = new BasicNameValuePair("time_limit",
				question.getTime_limit());
		pairList.add(timeLimit);
		NameValuePair c_id = new BasicNameValuePair("category_id",
				String.valueOf(question.getCategory_id()));
		pairList.add(c_id);
		NameValuePair subject = new BasicNameValuePair("subject",
				question.getSubject());
		pairList.add(subject);
		NameValuePair content = new BasicNameValuePair("content",
				question.getCotent());
		pairList.add(content);
		return pairList;
	}

	public static int extractPostQuestionResponse(String data) {

		// Uses extractFollowResponse, so the result is the "ret" code, or 0 for an empty or
		// unparseable body.
		return extractFollowResponse(data);

	}

	/**
	 * 同一关键字做Question搜索，开放给用户
	 * 
	 * @param user
	 * @param keyword
	 * @return
	 */
	public static List<NameValuePair> createSearchQuestionsPara(User user,
			String keyword) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action",
				"Search_Question");
		pairList.add(action);
		NameValuePair id = new BasicNameValuePair("uid",
				String.valueOf(user.getUID()));
		pairList.add(id);
		NameValuePair name = new BasicNameValuePair("username",
				user.getUserName());
		pairList.add(name);
		NameValuePair password = new BasicNameValuePair("password",
				user.getPassword());
		pairList.add(password);
		// Unlike the "Search" builders, this action is "Search_Question" and the term travels
		// under "keyword".
		NameValuePair searchPattern = new BasicNameValuePair("keyword", keyword);
		pairList.add(searchPattern);
		return pairList;
	}

	public static List<NameValuePair> createSearchAllPara(String pattern) {
		// Sent without credentials and always asks for the first page of 20 results.
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action", "Search");
		pairList.add(action);
		NameValuePair keyword = new BasicNameValuePair("keyword", pattern);
		pairList.add(keyword);
		NameValuePair page = new BasicNameValuePair("page", "1");
		pairList.add(page);
		NameValuePair num_per_page = new BasicNameValuePair("num_per_page", "20");
		pairList.add(num_per_page);
		return pairList;
	}
	
	public static List<NameValuePair> createSearchAllbyDoctorPara(int i,int p) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action", "Search");
		pairList.add(action);
		// i is the target user's uid and p the page number; no keyword is sent, only the target.
		NameValuePair keyword = new BasicNameValuePair("target_uid", String.valueOf(i));
		pairList.add(keyword);
		
		NameValuePair page = new BasicNameValuePair("page", String.valueOf(p));
		pairList.add(page);
		NameValuePair num_per_page = new BasicNameValuePair("num_per_page", String.valueOf(CommonData.QUESTION_PAGE_SIZE));
		pairList.add(num_per_page);
		return pairList;
	}

	/**
	 * 通过分类ID获得问题列表
	 * 
	 * @param user
	 * @param i
	 * @return
	 */
	public static List<NameValuePair> createListQuestionsPara(User user, int i,
			int p) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action",
				"Get_Question_List");
		pairList.add(action);
		NameValuePair id = new BasicNameValuePair("uid",
				String.valueOf(user.getUID()));
		pairList.add(id);
		NameValuePair name = new BasicNameValuePair("username",
				user.getUserName());
		pairList.add(name);
		NameValuePair password = new BasicNameValuePair("password",
				user.getPassword());
		pairList.add(password);
		// i is the category id and p the page number; the page size comes from
		// CommonData.QUESTION_PAGE_SIZE.
		NameValuePair cat = new BasicNameValuePair("category_id",
				String.valueOf(i));
		pairList.add(cat);
		NameValuePair page = new BasicNameValuePair("page", String.valueOf(p));
		pairList.add(page);
		NameValuePair num_per_page = new BasicNameValuePair("num_per_page",
				String.valueOf(CommonData.QUESTION_PAGE_SIZE));
		pairList.add(num_per_page);
		return pairList;
	}

	/**
	 * 生成请求宝典信息的namevalue对。
	 * 
	 * @param i
	 * @return
	 */
	public static List<NameValuePair> createListBaodianPara(int i, int p) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action",
				"Get_Baodian_List");
		pairList.add(action);
		NameValuePair cat = new BasicNameValuePair("category_id",
				String.valueOf(i));
		pairList.add(cat);
		NameValuePair page = new BasicNameValuePair("page", String.valueOf(p));
		pairList.add(page);
		// Sent without credentials, and reuses the question page size for baodian paging.
		NameValuePair num_per_page = new BasicNameValuePair("num_per_page",
				String.valueOf(CommonData.QUESTION_PAGE_SIZE));
		pairList.add(num_per_page);
		return pairList;
	}

	public static List<NameValuePair> createSearchBaodianPara(String pattern) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action", "Search");
		pairList.add(action);
		// Sends only the action and keyword, with no paging fields.
		NameValuePair keyword = new BasicNameValuePair("keyword", pattern);
		pairList.add(keyword);
		return pairList;
	}

	public static List<NameValuePair> createListAnswersPara(User user, int i) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action", "Get_All_Answers");
		pairList.add(action);
		NameValuePair id = new BasicNameValuePair("uid",
				String.valueOf(user.getUID()));
		pairList.add(id);
		NameValuePair name = new BasicNameValuePair("username",
				user.getUserName());
		pairList.add(name);
		NameValuePair password = new BasicNameValuePair("password",
				user.getPassword());
		pairList.add(password);
		// qid of the question whose answers are requested.
		NameValuePair cat = new BasicNameValuePair("qid", String.valueOf(i));
		pairList.add(cat);

		return pairList;
	}

	public static ArrayList<Answer> extractListAnswersResponse(String data) {
		ArrayList<Answer> answers = new ArrayList<Answer>();
		Type type = new TypeToken<List<Answer>>() {
		}.getType();
		// There is no null check, so an empty body gives callers null instead of a list.
		answers = gson.fromJson(data, type);
		return answers;
	}

	public static List<NameValuePair> createAnswersPara(User user, int i,
			String string) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();

		NameValuePair action = new BasicNameValuePair("action",
				"Answer_Question");
		pairList.add(action);
		NameValuePair id = new BasicNameValuePair("uid",
				String.valueOf(user.getUID()));
		pairList.add(id);
		NameValuePair name = new BasicNameValuePair("username",
				user.getUserName());
		pairList.add(name);
		NameValuePair password = new BasicNameValuePair("password",
				user.getPassword());
		pairList.add(password);
		// qid is the question being answered, and the answer text goes as "content".
		NameValuePair qid = new BasicNameValuePair("qid", String.valueOf(i));
		pairList.add(qid);
		NameValuePair anwserContent = new BasicNameValuePair("content", string);
		pairList.add(anwserContent);
		return pairList;
	}

	/**
	 * 生成跟随的命令
	 * 
	 * @param user
	 *            ,目前用户
	 * @param id
	 *            ，目标用户，医生
	 * @param isFollow
	 *            true:取消跟随；false：跟随
	 * @return
	 */
	public static List<NameValuePair> createFollowPara(User user, int id,
			boolean isFollow) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		// The flag picks the action: false sends "Follow" and true sends "UnFollow"; the remaining
		// fields are the same for both.
		if (!isFollow)
			pairList.add(new BasicNameValuePair("action", "Follow"));
		else {
			pairList.add(new BasicNameValuePair("action", "UnFollow"));
		}
		NameValuePair uid = new BasicNameValuePair("uid",
				String.valueOf(user.getUID()));
		pairList.add(uid);
		NameValuePair name = new BasicNameValuePair("username",
				user.getUserName());
		pairList.add(name);
		NameValuePair password = new BasicNameValuePair("password",
				user.getPassword());
		pairList.add(password);
		NameValuePair targetUID = new BasicNameValuePair("target_uid",
				String.valueOf(id));
		pairList.add(targetUID);
		return pairList;
	}

	public static int extractFollowResponse(String data) {
		// Returns the integer "ret", or 0 when the body is empty, is not JSON or lacks an integer
		// "ret", so a result of 0 covers both a missing reply and a server ret of 0.
		int description = 0;
		if (data == null || data.length() == 0) {
			Log.d("5UBaby", "data is null");
			return description;
		}
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(data);
			description = jsonObject.getInt("ret");
		} catch (JSONException e) {
			Log.e("5UBaby", "extractLoginResponse", e);
		}
		Log.d("5UBaby", "ret is " + description + " in extract");
		return description;
	}

	public static int extractSetBestResponse(String data) {

		return extractFollowResponse(data);
	}

	public static int extractAnswerResponse(String data) {
		// Returns the new answer's "aid", or 0 when the body is empty or has no integer "aid".
		int description = 0;
		if (data == null || data.length() == 0) {
			return 0;
		}
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(data);
			description = jsonObject.getInt("aid");
		} catch (JSONException e) {

			Log.e("5UBaby", "extractLoginResponse", e);
		}
		return description;
	}

	public static String toMd5(String encryptStr) {
		char hexDigitsArray[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
				'9', 'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			// getBytes uses the platform default charset, so for non-ASCII input the digest
			// depends on that charset.
			byte[] strTemp = encryptStr.getBytes();
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);
			byte[] md = mdTemp.digest();

			// Each digest byte becomes two hex characters, high nibble first, so MD5's 16 bytes
			// give 32 characters.
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// The byte is sign-extended to int, so >>> 4 is followed by & 0xf to keep only the
				// high nibble; e.g. byte 0xA7 (-89) becomes 0xFFFFFFA7, shifts to 0x0FFFFFFA,
				// masks to 0xA, and the pair printed is "a7".
				str[k++] = hexDigitsArray[byte0 >>> 4 & 0xf];
				str[k++] = hexDigitsArray[byte0 & 0xf];
			}
			return new String(str);

		} catch (Exception e) {
			// Any failure, including a null input string, returns "" rather than throwing.
			Log.e("5UBaby", "md5", e);
			return "";
		}
	}

	public static List<NameValuePair> createFeedbackPara(FeedBack feedback) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action", "Submit_Feedback");
		pairList.add(action);
		// Feedback sends only its content, with no credentials.
		NameValuePair content = new BasicNameValuePair("content",feedback.getContent());
		pairList.add(content);
		return pairList;
	}

	public static List<NameValuePair> getBaodianPara(int bid) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action", "Get_Baodian_Detail");
		pairList.add(action);
		NameValuePair bid1 = new BasicNameValuePair("bid", String.valueOf(bid));
		pairList.add(bid1);
		return pairList;
	}

	public static String extracBaodianData(String data) throws JsonParseException {
		// Returns the "content" string of the detail reply, or "" when the body is empty or cannot
		// be parsed.
		String description="";
		if (data == null || data.length() == 0) {
			Log.d("5UBaby", "data is null");
		} else
		{
		JSONObject jsonObject;
		try {
			System.out.println("宝典图片"+data);
			jsonObject = new JSONObject(data);
			System.out.println("宝典图片1"+jsonObject);
			description = jsonObject.getString("content");
		} catch (JSONException e) {
			Log.e("5UBaby", "extractLoginResponse", e);
		}
		Log.d("5UBaby", "content is " + description + " in extract");
		}
		return description;
	}

	public static List<NameValuePair> getUserDoc(User user, int target_uid) {
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
		NameValuePair action = new BasicNameValuePair("action", "Get_Detail");
		pairList.add(action);
		NameValuePair uid = new BasicNameValuePair("uid",
				String.valueOf(user.getUID()));
		pairList.add(uid);
		NameValuePair name = new BasicNameValuePair("username",
				user.getUserName());
		pairList.add(name);
		NameValuePair password = new BasicNameValuePair("password",
				user.getPassword());
		pairList.add(password);
		NameValuePair target = new BasicNameValuePair("target_uid",
				String.valueOf(target_uid));
		pairList.add(target);
		return pairList;
	}

	public static User extractGetUserDocResponse(String reponse) {
		User user = new User();
		Type type = new TypeToken<User>() {
		}.getType();
		// The Gson result replaces the freshly made User, so an empty body returns null.
		user = gson.fromJson(reponse,type);
		return user;
	}

}
