package github.chenupt.multiplemodel;

import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the multiple-model library, which no registry serves: a page's content and the
 * fragment class that shows it.
 */
public class ItemEntity {

    private final Serializable content;
    private Class<? extends Fragment> modelView;

    ItemEntity(Serializable content) {
        this.content = content;
    }

    public ItemEntity setModelView(Class<? extends Fragment> modelView) {
        this.modelView = modelView;
        return this;
    }

    public void attach(List<ItemEntity> list) {
        list.add(this);
    }

    public Serializable getContent() {
        return content;
    }

    public Class<? extends Fragment> getModelView() {
        return modelView;
    }
}
