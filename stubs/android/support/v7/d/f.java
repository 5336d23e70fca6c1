package android.support.v7.d;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's media route selector, under the name the app's callers use
 * (the support media router is not served): the control categories a route must offer.
 */
public final class f {
    final List<String> categories;

    f(List<String> categories) {
        this.categories = categories;
    }

    /**
     * The selector's builder: a(category) adds a control category, a() builds.
     */
    public static final class a_2 {
        private final List<String> categories = new ArrayList<String>();

        public a_2 a(String category) {
            categories.add(category);
            return this;
        }

        public f a() {
            return new f(new ArrayList<String>(categories));
        }
    }
}
