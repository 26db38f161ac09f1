package jp.jalbevia.billing.callback;

/**
 * BillingHelperの処理結果を受け取るコールバック
 */
public interface BillingHelperCallback {

    /**
     * ユーザーが購入をキャンセルした
     */
    void onUserCaneled();

    /**
     * エラーが発生した
     *
     * @param errorCode エラーコード
     */
    void onError(int errorCode);

    /**
     * 消費が完了した
     *
     * @param historyID 消費した購入の履歴ID (developer payload)
     */
    void onCompleteComsume(String historyID);

    /**
     * 購入が完了した
     *
     * @param originalJSON 購入情報のJSON
     * @param signature    署名
     * @param historyID    履歴ID (developer payload)
     */
    void onCompleteBuy(String originalJSON, String signature, String historyID);
}
