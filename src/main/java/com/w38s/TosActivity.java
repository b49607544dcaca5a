package com.w38s;

/** A screen of the larger app that the home screen starts. */
public class TosActivity extends BaseActivity {
}
