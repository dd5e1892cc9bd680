package com.evrara.tab;

// To be written under the issue "News, messages, dashboard and push messages".
public class NewsListActivity extends BaseActivity {
}
