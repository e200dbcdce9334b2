package github.chenupt.multiplemodel.viewpager;

import github.chenupt.multiplemodel.ItemEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the multiple-model library, which no registry serves: the pages of a pager and
 * their titles.
 */
public class PagerManager {

    private final List<ItemEntity> entities = new ArrayList<>();
    private String[] titles = new String[0];

    public static PagerManager begin() {
        return new PagerManager();
    }

    public PagerManager addFragments(List<ItemEntity> fragments) {
        entities.addAll(fragments);
        return this;
    }

    public PagerManager setTitles(String[] titles) {
        this.titles = titles;
        return this;
    }

    List<ItemEntity> getEntities() {
        return entities;
    }

    String[] getTitles() {
        return titles;
    }
}
