/* Stand-in for the Tencent open SDK's callback of a sign-in step (see Tencent). */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
