package com.facebook.ads;

/** Stand-in for the Facebook Audience Network SDK's Ad: the type its callbacks carry. */
public interface Ad {
}
