package org.ofbiz.humanres.schedul;

/**
 * 定时任务：按次、日、周、月、季度、年执行
 */
public interface Schedul {

	/**
	 * 按次执行：处理执行日期为今天的计划
	 */
	public void runByOne();

	/**
	 * 每天执行
	 */
	public void runByDay();

	/**
	 * 每周第一天执行
	 */
	public void runByWeek();

	/**
	 * 每月第一天执行
	 */
	public void runByMonth();

	/**
	 * 每季度第一天执行
	 */
	public void runByQuarter();

	/**
	 * 每年第一天执行
	 */
	public void runByYear();
}
