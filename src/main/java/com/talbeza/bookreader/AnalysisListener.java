package com.talbeza.bookreader;

import java.util.EventListener;

/**
 * 解析処理の状況変化に応じて呼び出されるリスナ。
 */

public interface AnalysisListener extends EventListener {
    /**
     * 解析処理の状況(処理中かどうか)が変化すると呼び出される。
     *
     * @param analyzing 解析処理中の場合true
     */
    public void onAnalysisStatusChanged(boolean analyzing);

    /**
     * 解析処理が終了すると呼び出される。
     *
     * @param completedSuccessfully 解析が正常に終了したらtrue
     */
    public void onAnalysisFinished(boolean completedSuccessfully);
}
