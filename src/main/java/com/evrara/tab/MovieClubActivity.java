package com.evrara.tab;

// To be written under the issue "Club cards, the More menu, info screens and tutorials".
public class MovieClubActivity extends BaseActivity {
}
