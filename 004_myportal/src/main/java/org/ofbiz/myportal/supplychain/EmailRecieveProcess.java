/*
 * Holds the progress of one mail fetch, shared between the fetching code and the progress request
 * through the session; the fields are volatile so each read sees the latest write without locking.
 */
package org.ofbiz.myportal.supplychain;

/**
 * 收取邮件的进度：以类名为键保存在 session 中(收完后标记为已完成)，
 * 由 ReceiveEmailService.getReceiveEmailPercentage 读取.
 */
public class EmailRecieveProcess {

	/** 邮箱中的邮件数(未取得前为1，进度为0) */
	private volatile int count = 1;
	/** 正在处理的邮件序号(从0开始，开始前为-1) */
	private volatile int index = -1;
	private volatile boolean finished = false;

	public int getCount() {
		return count;
	}

	public int getIndex() {
		return index;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Package-private so only code in this package advances the progress.
	 */
	void setCount(int count) {
		this.count = count;
	}

	void setIndex(int index) {
		this.index = index;
	}

	void setFinished() {
		this.finished = true;
	}
}
