/*
 * Deprecated contract with callbacks to configure a GlideBuilder and register components in
 * Glide's Registry.
 */
package glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

@Deprecated
public interface GlideModule {
   void applyOptions(Context context, GlideBuilder builder);

   void registerComponents(Context context, Glide glide, Registry registry);
}
