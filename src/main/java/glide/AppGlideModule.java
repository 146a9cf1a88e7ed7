/*
 * Base class whose applyOptions hook does nothing until a subclass overrides it.
 */
package glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

public abstract class AppGlideModule {
   public void applyOptions(Context context, Glide glide, Registry registry) {
   }
}
