package com.teltarel.rxpharmacy.db;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Adds nothing of its own; all behaviour is inherited from AppGlideModule.
 */
public class RxGlideModule extends AppGlideModule
{
}
