/*
 * Builds a selector holding a copy of the added categories. This stub accepts a null category,
 * unlike the support library, whose builder throws IllegalArgumentException.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's media route selector (the support media router is not
 * served): the control categories a route must offer.
 */
public final class MediaRouteSelector {
    final List<String> categories;

    MediaRouteSelector(List<String> categories) {
        this.categories = categories;
    }

    /**
     * The selector's builder.
     */
    public static final class Builder {
        private final List<String> categories = new ArrayList<String>();

        public Builder addControlCategory(String category) {
            categories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<String>(categories));
        }
    }
}
