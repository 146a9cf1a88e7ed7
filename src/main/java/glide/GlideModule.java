package glide;

import android.content.Context;

import com.bumptech.glide.c_2;
import com.bumptech.glide.d_2;
import com.bumptech.glide.i_2;

/**
 * Deprecated contract. Implementers must supply both callbacks, which receive the same Context.
 */
@Deprecated
public interface GlideModule {
   void applyOptions(Context context, d_2 builder);

   void registerComponents(Context context, c_2 glide, i_2 registry);
}
