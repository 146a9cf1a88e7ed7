package glide;

import android.content.Context;

import com.bumptech.glide.c_2;
import com.bumptech.glide.i_2;

/**
 * The default applyOptions does nothing. Subclasses override it only when needed.
 */
public abstract class AppGlideModule {
   public void applyOptions(Context context, c_2 glide, i_2 registry) {
   }
}
