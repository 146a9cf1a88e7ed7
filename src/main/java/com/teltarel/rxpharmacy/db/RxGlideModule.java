package com.teltarel.rxpharmacy.db;

import glide.a_2;

/**
 * Adds nothing of its own; all behaviour is inherited from a_2.
 */
public class RxGlideModule extends a_2
{
}
