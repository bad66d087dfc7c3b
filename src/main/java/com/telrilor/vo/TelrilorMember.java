/*
 * Carries one member's details and the WorkGuid for a register call; every field is a nullable
 * reference with no checks, and the test registers a member with only phone, name and WorkGuid
 * set.
 */
package com.telrilor.vo;

/**
 * 来一份会员
 */
public class TelrilorMember {

	private String phone;

	private String name;

	/**
	 * Kept as text; the test passes it as 1990-01-01.
	 */
	private String birthday;

	private String sex;

	private Long dooolyMemId;

	private String workGuid;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public Long getDooolyMemId() {
		return dooolyMemId;
	}

	public void setDooolyMemId(Long dooolyMemId) {
		this.dooolyMemId = dooolyMemId;
	}

	public String getWorkGuid() {
		return workGuid;
	}

	public void setWorkGuid(String workGuid) {
		this.workGuid = workGuid;
	}
}
