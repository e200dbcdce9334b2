package github.chenupt.multiplemodel;

import java.io.Serializable;

/**
 * Stand-in for the multiple-model library, which no registry serves: makes entities.
 */
public class ItemEntityUtil {

    public static ItemEntity create(Serializable content) {
        return new ItemEntity(content);
    }
}
