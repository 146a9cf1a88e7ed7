/*
 * Abstract base for a transition backend that works on untyped transition objects. Subclasses
 * implement the merge, targeting, epicenter and begin operations, and canHandle reports whether an
 * object belongs to that backend. The concrete helpers manage shared-element transition names and
 * collect views. captureTransitionNames records and clears names. swapSharedElements moves names
 * from outgoing views onto incoming ones. scheduleNameRestore and scheduleNameRestoreFor rename
 * views through a name map. Every rename that must be undone is scheduled with
 * OneShotPreDrawListener, which runs once just before the scene root's next draw and then removes
 * itself. collectVisibleViews, mapNamedViews and collectViews walk view trees to gather targets.
 */
package app.transition;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewGroupCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class TransitionImpl {

    public abstract Object mergeSequential(Object before, Object together, Object after);

    public abstract Object toTransitionSet(Object transition);

    public abstract Object cloneTransition(Object transition);

    public abstract void setTargets(Object transition, ArrayList<View> views);

    public abstract Object mergeTogether(Object before, Object together, Object after);

    public abstract void addTarget(Object transition, View view);

    public abstract void mergeAllTransitions(Object left, Object right,
                                             ArrayList<View> views,
                                             Object sharedResult,
                                             ArrayList<View> sharedViews,
                                             Object resultTransition,
                                             ArrayList<View> otherViews);

    public abstract void replaceTargets(Object targetTransition,
                                        ArrayList<View> froms, ArrayList<View> tos);

    public abstract void removeTarget(Object targetTransition, View view);

    public abstract boolean canHandle(Object transition);

    public abstract void beginTransition(ViewGroup sceneRoot, Object transition);

    public abstract void setEpicenterRect(Object transition, Rect epicenter);

    public abstract void setEpicenter(Object transition, View epicenter);

    /**
     * On the next pre-draw, each view's current name is used as a key into sharedElements.
     * Example: with {"a" -> "b"}, a view named "a" becomes "b"; a name with no entry becomes null.
     */
    void scheduleNameRestore(ViewGroup sceneRoot, ArrayList<View> sharedViews,
                             final Map<String, String> sharedElements) {
        OneShotPreDrawListener.add(sceneRoot, new Runnable() {
            @Override
            public void run() {
                // Rename back
                final int count = sharedViews.size();
                for (int i = 0; i < count; i++) {
                    final View view = sharedViews.get(i);
                    String transitionName = ViewCompat.getTransitionName(view);
                    ViewCompat.setTransitionName(view, sharedElements.get(transitionName));
                }
            }
        });
    }

    /**
     * The reverse lookup of scheduleNameRestore: with {"a" -> "b"}, a view named "b" becomes "a".
     * Views without a name are skipped, and a name that matches no value becomes null.
     */
    void scheduleNameRestoreFor(View sceneRoot, ArrayList<View> sharedViews,
                                final Map<String, String> sharedElements) {
        OneShotPreDrawListener.add(sceneRoot, new Runnable() {
            @Override
            public void run() {
                // Rename back
                final int count = sharedViews.size();
                for (int i = 0; i < count; i++) {
                    final View view = sharedViews.get(i);
                    String transitionName = ViewCompat.getTransitionName(view);
                    if (transitionName != null) {
                        ViewCompat.setTransitionName(view,
                                keyForValue(sharedElements, transitionName));
                    }
                }
            }
        });
    }

    /**
     * Linear scan that returns the first key, in the map's iteration order, whose value equals the
     * given value, or null if none does. The value must be non-null because equals is called on
     * it.
     */
    static String keyForValue(Map<String, String> map, String value) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Example: sharedViews[0] is named "a", sharedElements maps "a" to "b", and names is ["b"];
     * sharedViews[0] loses its name and sharedViewsPrime[0] takes "a". sharedViews and names must
     * hold at least as many entries as sharedViewsPrime, and every non-null name must have an
     * entry in sharedElements, or the equals call fails.
     */
    void swapSharedElements(View sceneRoot,
                            final ArrayList<View> sharedViews,
                            final ArrayList<View> sharedViewsPrime,
                            final ArrayList<String> names,
                            final Map<String, String> sharedElements) {
        final int count = sharedViewsPrime.size();
        // Outgoing names, kept in index order so they can be put back later.
        final ArrayList<String> sharedNames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View view = sharedViews.get(i);
            String name = ViewCompat.getTransitionName(view);
            sharedNames.add(name);
            if (name != null) {
                ViewCompat.setTransitionName(view, null);
                String sharedElementName = sharedElements.get(name);
                for (int j = 0; j < count; j++) {
                    String targetValue = names.get(j);
                    if (sharedElementName.equals(targetValue)) {
                        ViewCompat.setTransitionName(sharedViewsPrime.get(j), name);
                        break;
                    }
                }
            }
        }
        // Swap the names back on the next pre-draw
        OneShotPreDrawListener.add(sceneRoot, new Runnable() {
            @Override
            public void run() {
                // Incoming views get their entries from names back and outgoing views get their
                // saved names, undoing the swap.
                for (int i = 0; i < count; i++) {
                    ViewCompat.setTransitionName(sharedViewsPrime.get(i),
                            names.get(i));
                    ViewCompat.setTransitionName(sharedViews.get(i),
                            sharedNames.get(i));
                }
            }
        });
    }

    /**
     * The returned list is index-aligned with sharedViews and keeps null names, in the form that
     * swapSharedElements takes as names.
     */
    ArrayList<String> captureTransitionNames(ArrayList<View> sharedViews) {
        final ArrayList<String> names = new ArrayList<>();
        final int numSharedViews = sharedViews.size();
        for (int i = 0; i < numSharedViews; i++) {
            View view = sharedViews.get(i);
            String name = ViewCompat.getTransitionName(view);
            names.add(name);
            ViewCompat.setTransitionName(view, null);
        }
        return names;
    }

    public abstract void hideTargets(Object targetTransition, View sceneRoot, ArrayList<View> targets);

    /**
     * Adds the visible leaf views and visible transition groups under sceneRoot
     * to the "outTargets" collection, searching depth-first.
     *
     * @param outTargets The collection of all visible views under the sceneRoot.
     * @param sceneRoot  The view to examine, together with its descendants.
     */
    void collectVisibleViews(ArrayList<View> outTargets, View sceneRoot) {
        // A view that is INVISIBLE or GONE is skipped along with its whole subtree.
        if (sceneRoot.getVisibility() != View.VISIBLE) {
            return;
        }
        // A ViewGroup marked as a transition group is added as one leaf instead of being opened.
        if (sceneRoot instanceof android.view.ViewGroup
                && !ViewGroupCompat.isTransitionGroup(((ViewGroup) sceneRoot))) {
            ViewGroup sceneGroup = (ViewGroup) sceneRoot;
            final int numChildren = sceneGroup.getChildCount();
            for (int i = 0; i < numChildren; i++) {
                collectVisibleViews(outTargets, sceneGroup.getChildAt(i));
            }
        } else {
            // leaf view
            outTargets.add(sceneRoot);
        }
    }

    void mapNamedViews(Map<String, View> namedViews, View sceneRoot) {
        // Visible named views are recorded, and the walk still descends into a named parent. When
        // names repeat, the view found later in depth-first order replaces the earlier one.
        if (sceneRoot.getVisibility() != View.VISIBLE) {
            return;
        }
        String transitionName = ViewCompat.getTransitionName(sceneRoot);
        if (transitionName != null) {
            namedViews.put(transitionName, sceneRoot);
        }
        if (sceneRoot instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) sceneRoot;
            int count = root.getChildCount();
            for (int i = 0; i < count; i++) {
                mapNamedViews(namedViews, root.getChildAt(i));
            }
        }
    }

    /**
     * Checks whether a view is among the first <code>index</code> entries of a list.
     *
     * @param list   The list to examine.
     * @param target The target to find.
     * @param index  The number of leading entries to search.
     */
    private static boolean containsBefore(List<View> list, View target, int index) {
        for (int i = 0; i < index; i++) {
            if (list.get(i) == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects <code>view</code>, and its descendents down the ViewGroup tree,
     * into outViews.
     *
     * @param outViews Output parameter for the view and its descendents down
     *                 the ViewGroup tree.
     * @param view     View to include in outViews and determine if it is a ViewGroup and
     *                 contains descendents.
     */
    protected static void collectViews(List<View> outViews, View view) {
        // startIndex marks where this call's views begin. Duplicate checks look only at entries
        // before it, because a view tree gives each child a single parent.
        int startIndex = outViews.size();
        // Example: with outViews [A, B] and B a child of group G, collectViews(G) adds G, skips B
        // and adds the other child C, giving [A, B, G, C].
        if (containsBefore(outViews, view, startIndex)) {
            // already in outViews
            return;
        }
        outViews.add(view);
        // The list grows during this loop, so it works as a breadth-first queue: each group's
        // children are appended and then visited in turn.
        for (int i = startIndex; i < outViews.size(); i++) {
            View child = outViews.get(i);
            if (child instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) child;
                int count = viewGroup.getChildCount();
                for (int childIndex = 0; childIndex < count; childIndex++) {
                    final View childView = viewGroup.getChildAt(childIndex);
                    if (!containsBefore(outViews, childView, startIndex)) {
                        outViews.add(childView);
                    }
                }

            }
        }
    }

    protected void getBoundsOnScreen(View view, Rect epicenter) {
        final int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // Example: a 50x30 view at screen position (100, 200) gives the rect (100, 200, 150, 230).
        epicenter.set(loc[0], loc[1],
                loc[0] + view.getWidth(),
                loc[1] + view.getHeight());
    }

    protected static boolean isNullOrEmpty(List list) {
        return list == null || list.isEmpty();
    }

    public abstract void setEpicenterView(Object transition, View view, ArrayList<View> sharedViewsFromPrevScene);

    public abstract void swapTargets(Object targetTransition, ArrayList<View> sharedViewsFromPrevScene, ArrayList<View> sharedViewsFromNextScene);
}
