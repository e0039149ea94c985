/*
 * Three request outcomes that AsyncPost reports: data, no response, or coded failure.
 */
package cn.brarano.assistant.Interface;

public interface AsyncResponse
{
	void onSuccess(String data);
	void onExcept();
	void onFailed(int code, String error);
}
