/*
 * Wraps the library's save and update calls, each passing false, behind plainer names.
 */
package jp.velvaro.mdviewer.data.model;

public class BaseModel extends com.raizlabs.android.dbflow.structure.BaseModel {

    public void saveModel() {
        a(false);
    }

    public void updateModel() {
        b(false);
    }

}
