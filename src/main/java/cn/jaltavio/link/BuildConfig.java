package cn.jaltavio.link;

/**
 * 网关 / 租户配置。
 */
public final class BuildConfig {
  public static final String VERSION_NAME = "0.100.12";
  public static final int VERSION_CODE = 100012;
  public static final String BUILD_STAMP = "0.100.12-20261210.2332.2";

  public static final String GATEWAY_BASE = "https://gw.portal.example";
  public static final String GATEWAY_ORIGIN = "https://gw.portal.example";
  public static final String CONTROL_BASE = "http://100.64.0.15:30190";
  public static final String GATEWAY_HOST = "gw.portal.example";
  public static final String TENANT_ID = "jaltavio";

  /** 企业 SSO（OIDC）端点与客户端配置。 */
  public static final String SSO_AUTHORIZE = "https://sso.portal.example/application/o/authorize/";
  public static final String SSO_TOKEN = "https://sso.portal.example/application/o/token/";
  public static final String SSO_CLIENT_ID = "YOUR_SSO_CLIENT_ID";
  public static final String SSO_REDIRECT = "http://127.0.0.1:18190/callback";
  public static final String SSO_SCOPE = "openid profile email";

  /** host=IPv4 解析表，逗号分隔 */
  public static final String TS_HOST_MAP =
      "dsh.ts.portal.example=100.64.0.15,chat.ts.portal.example=100.64.0.23,sso.ts.portal.example=100.64.0.23";

  /** 备用解析表，默认为空 */
  public static final String TS_HOST_MAP_FALLBACK = "";

  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "cn.jaltavio.link";
}
