/*
 * Holds a user's profile and account fields. Its getters and setters often carry names that differ
 * from the fields, such as setUID for uid or setProvince for location_province. regist tags the
 * object with the REGIST action, clears uid and turns the object into JSON with Gson, logging only
 * the length.
 */
package com.dr361.wubaby.data;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class User {

	private String	hospital_name;
	private String	email;
	private String	username;
	private String	password;
	private int     uid;
	private String	position_title;
	private String	real_name;
	private int		age;
	private int		gender;
	private String	dr_category1;
	private String	dr_category2;
	private String	dr_category3;
	private String	expert_field;
	private int     is_fan;
	private int     fans_count;
	
	private String	avatar;			
	private String	avatar_local;
	private int		type;
	private String	location_province;
	private String	location_city;
	private int		invite_uid;
	private int     follower_cnt;
	
	private String  action;
	
	/**
	 * username, password, email and real_name start as empty strings; the other String fields stay
	 * null and the ints stay 0.
	 */
	public User(){
		username = "";
		password = "";
		email = "";
		real_name = "";
	}
	
	public void setUID(int uid){
		this.uid = uid;
	}
	public int getUID() {
		return uid;
	}
	
	public void setPassword(String pwd){
		this.password = pwd;
	}
	public String getPassword(){
		return password;
	}
	
	public void setUserName(String name){
		this.username = name;
	}
	public String getUserName(){
		return username;
	}
	
	public void setEmail(String email){
		this.email = email;
	}
	public String getEmail(){
		return email;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public int getAge() {
		return age;
	}
	
	public void setAge(int age) {
		this.age = age;
	}
	
	public void setRealName(String realname){
		this.real_name = realname;
	}
	public String getRealName(){
		return real_name;
	}
	
	public int getGender() {
		return gender;
	}
	
	public void setGender(int gender){
		this.gender = gender;
	}
	
	public String getHospital_name() {
		return hospital_name;
	}
	
	public void setHospital_name(String hospital_name){
		this.hospital_name = hospital_name;
	}
	
	public void setProvince(String province){
		this.location_province = province;
	}
	
	public String getProvince() {
		return location_province;
	}
	
	public void setCity(String city) {
		this.location_city = city;
	}
	
	public String getCity() {
		return location_city;
	}
	
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	
	public String getAvatar() {
		return avatar;
	}
	
	/**
	 * LocalAvatar maps to avatar_local, which is kept apart from avatar.
	 */
	public void setLocalAvatar(String avatar){
		this.avatar_local = avatar;
	}
	public String getLocalAvatar(){
		return avatar_local;
	}
	
	/**
	 * The Category1 to Category3 accessors map to the dr_category1 to dr_category3 fields.
	 */
	public void	setCategory1(String category1){
		this.dr_category1 = category1;
	}
	
	public String getCategory1() {
		return dr_category1;
	}
	
	public void	setCategory2(String category2){
		this.dr_category2 = category2;
	}
	
	public String getCategory2() {
		return dr_category2;
	}
	
	public void	setCategory3(String category3){
		this.dr_category3= category3;
	}
	
	public String getCategory3() {
		return dr_category3;
	}
	
	public void setInviteUID(int uid) {
		this.invite_uid = uid;
	}
	
	public int getInviteUID() {
		return invite_uid;
	}
	
	public int regist() {
		
		// action has no accessor, so it is set only here and goes into the JSON as an ordinary
		// field.
		action = UserAction.REGIST;
		// uid is reset to 0 before conversion, so the JSON never carries an earlier uid.
		uid = 0;
		
		// Only transient and static fields are skipped, so every instance field, action included,
		// goes into the JSON. Gson leaves out null fields by default, so for a fresh User the
		// empty username appears while the null hospital_name does not.
		Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT,Modifier.STATIC).create();
		String json = gson.toJson(this);
		// Only the length is logged, never the JSON text.
		Log.d("User to JSON:", json.length() + " chars");
		
		return 0;
	}
	
	public int login() {
		
		
		return 0;
	}
	
	public int updateAvatar() {
		
		
		return 0;
	}
	
	public int update() {
		
		
		return 0;
	}
	
	public List<User> search(String partern, int startNum, int count){
		
		List<User> users = new ArrayList<User>();
		
		return users;
	}
	
	public User getDetail(int uid) {
		return new User();
	}
	
	public int follow(int fans_uid){
		return 0;
	}

	public void setPosition_title(String position_title) {
		this.position_title = position_title;
	}

	public String getPosition_title() {
		return position_title;
	}

	public void setExpert_field(String expert_field) {
		this.expert_field = expert_field;
	}

	public String getExpert_field() {
		return expert_field;
	}

	public void setFans_count(int fans_count) {
		this.fans_count = fans_count;
	}

	public int getFans_count() {
		return fans_count;
	}

	public void setIs_fan(int is_fan) {
		this.is_fan = is_fan;
	}

	public int getIs_fan() {
		return is_fan;
	}

	public int getFollower_cnt() {
		return follower_cnt;
	}

	public void setFollower_cnt(int follower_cnt) {
		this.follower_cnt = follower_cnt;
	}

}
