/*
 * Exposes two open-API POST endpoints for community developers. pollingLogin looks up a session id
 * cached under the developer code in the "cloudDeveloper" app cache and removes that entry so it
 * is handed out once. It then reads the developer uid from that session and loads the matching
 * community user, returning the user with the session id or a coded failure. qaPolling answers
 * every call with the quota failure code. Failure codes come from the nested ErrorCode enum and
 * match the codes declared on the annotations.
 */
package kd.bos.developer.openapi;

import java.util.Map;

import kd.bos.cloudcommunity.api.CommunityUser;
import kd.bos.developer.pojo.CommunitySessionUser;
import kd.bos.developer.service.CommunityuserService;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.gptas.qa1.model.LLMAPIMsg;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiErrorCodes;
import kd.bos.openapi.common.custom.annotation.ApiHeader;
import kd.bos.openapi.common.custom.annotation.ApiHeaders;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 第三方对接开发者服务
 */
@ApiController(value = "CloudDeveloperService", desc = "云社区开发者服务")
public class CloudDeveloperService {
    private static final String BOS_KINGSCRIPT_CONSOLE = "bos-kingscript-console";

    Log logger = LogFactory.getLog(CloudDeveloperService.class);

    /**
     * Session attribute name under which the developer's community uid is read in pollingLogin.
     */
    private static final String SESSIONKEY_DEVELOPER_UID = "developer_uid";
    /**
     * App cache region name; pollingLogin reads each entry's value as a String session id keyed by
     * developer code.
     */
    private static final String APPCACHE_KEY_CLOUD_DEVELOPER = "cloudDeveloper";
    private static final String ENTITY = "bos_comm_ide_version";
    private static final int POLLING_INTERVAL = 1000;
    private static final int MAX_ATTEMPTS = 10;

    /**
     * 开发者轮询登录，通过开发者身份编码获取授权登录后缓存的会话信息
     *
     * @param developerCode 开发者身份编码
     * @return CustomApiResult
     */
    @ApiPostMapping("cloudcommunity/developer/pollingLogin")
    @ApiErrorCodes({@ApiErrorCode(code = "100", desc = "参数异常"),
            @ApiErrorCode(code = "200", desc = "权限异常"),
            @ApiErrorCode(code = "300", desc = "用户异常"),
            @ApiErrorCode(code = "400", desc = "额度异常")})
    public CustomApiResult<CommunitySessionUser> pollingLogin(
                                                              @ApiParam(value = "开发者身份编码", required = true)
                                                              String developerCode) {
        logger.info("开始进入轮询请求：pollingLogin");
        IAppCache cloudDeveloperCache = AppCache.get(APPCACHE_KEY_CLOUD_DEVELOPER);
        CommunityuserService communityuserService = CommunityuserService.create();
        // A blank or missing entry means no session is cached yet for this code, and the caller
        // receives the "-1" failure at the end.
        boolean sessionExist = checkDeveloperLoginStatus(cloudDeveloperCache, developerCode);
        // 判断开发者是否已经授权成功
        if (sessionExist) {
            // The session id is read a second time and the cache entry is removed before the
            // checks below. A later poll with the same code therefore gets "-1" even if those
            // checks fail.
            String sessionId = consumeDeveloperSession(cloudDeveloperCache, developerCode);
            logger.info("开始通过sessionid获取uid");
            SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
            String uid = sessionDAO.getAttribute(SESSIONKEY_DEVELOPER_UID);
            logger.info(String.format("开始获取用户uid：%s", uid));
            // 若找不到uid，表示开发者session异常，需要重新登录
            if (StringUtils.isBlank(uid)) {
                // AUTH_ERROR yields code "200"; the message includes the session id so the caller
                // can tell which session lacked the uid.
                return CustomApiResult.fail(ErrorCode.AUTH_ERROR.code, String.format(
                        "Unable to retrieve uid from the session associated with developerToken: %s. Please try logging in again.",
                        sessionId));
            }
            logger.info("开始根据uid查询用户信息");
            // Long.valueOf throws NumberFormatException for a uid that is not a decimal number,
            // and nothing here catches it.
            CommunityUser communityUser = communityuserService.find(Long.valueOf(uid));
            logger.info(String.format("查询到的用户信息：%s", communityUser));
            if (communityUser == null) {
                // USER_ERROR yields "300"; the cache entry is already consumed, so retrying with
                // the same developer code returns "-1".
                return CustomApiResult.fail(ErrorCode.USER_ERROR.code, String.format(
                        "The developer associated with the current UID has not completed registration. Please contact the administrator. UID: %s",
                        uid));
            }
            // On success the community user is returned together with the session id it was found
            // through.
            CommunitySessionUser communitySessionUser = new CommunitySessionUser();
            communitySessionUser.setCommunityUser(communityUser);
            communitySessionUser.setSessionId(sessionId);
            return CustomApiResult.success(communitySessionUser);
        }
        // "-1" is not part of ErrorCode and marks only the case where no session is cached for the
        // code.
        return CustomApiResult.fail("-1", String.format(
                "Session not found. Developer code: %s. Please ensure the session is initialized correctly.",
                developerCode));
    }

    /**
     * 问答轮询执行接口
     */
    @ApiPostMapping("cloudcommunity/developer/qaPolling")
    @ApiHeaders({
            @ApiHeader(name = "developerToken", desc = "开发者Token")
    })
    @ApiErrorCodes({@ApiErrorCode(code = "100", desc = ("参数异常")),
            @ApiErrorCode(code = "200", desc = "权限异常"),
            @ApiErrorCode(code = "300", desc = "用户异常"),
            @ApiErrorCode(code = "400", desc = "额度异常")})
    public CustomApiResult<LLMAPIMsg> qaPolling(
                                                @ApiParam(value = "问题", example = "如何新建单据?", required = false)
                                                String question,
                                                @ApiParam(value = "知识库编码", required = false, example = "")
                                                String number,
                                                @ApiParam(value = "请求Id", required = false, example = "")
                                                String requestId,
                                                @ApiParam(value = "客户端类型", example = "Web端：1,Idea：2, vsCode:3,其他：99 ")
                                                Integer clientType,
                                                @ApiParam(value = "用户类型", example = "")
                                                String userType,
                                                @ApiParam(value = "对话Id", example = "")
                                                String chatSessionId,
                                                @ApiParam(value = "提示词模版类型 默认: QA问答", example = "1:生成代码 2:生成注释 3:代码优化 4:代码解释")
                                                Integer promptTemplateType) {
       // All parameters are ignored; every call returns LIMITTOKEN_ERROR code "400" with a fixed
       // message.
       return CustomApiResult.fail(ErrorCode.LIMITTOKEN_ERROR.code, "service is not available.");
    }

    /**
     * True when a non-blank session id is cached for the code; unlike consumeDeveloperSession it
     * leaves the entry in place.
     */
    private boolean checkDeveloperLoginStatus(IAppCache cloudDeveloperCache, String developerCode) {
        String sessionId = cloudDeveloperCache.get(developerCode, String.class);
        return StringUtils.isNotBlank(sessionId);
    }

    /**
     * Reads and then deletes the cached session id, so each cached session is returned at most
     * once through this method.
     */
    private String consumeDeveloperSession(IAppCache cloudDeveloperCache, String developerCode) {
        String sessionId = cloudDeveloperCache.get(developerCode, String.class);
        cloudDeveloperCache.remove(developerCode);
        return sessionId;
    }

    /**
     * Builds a SessionInfo from the session store by fetching all listed attributes in one call; a
     * null or empty map yields a SessionInfo with nothing set.
     */
    private static SessionInfo getSessionInfoBySessionId(String sessionId) {
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
        // Every key fetched here is copied onto SessionInfo below, so adding a field means adding
        // its key here and a setter call there.
        String[] keys = new String[]{"tenantId", "sandboxId", "language", "userId", "userName", "userOpenId",
                "orgId", "userType", "yzjAppId", "yzjAppTicket", "kdCsrfToken", "accountId", "uid",
                "loginIP", "loginOrg", "client", "accCompanyId", "api3rdAppId", "api3rdAppNum",
                "bizPartnerId"};
        Map<String, String> sessionMap = sessionDAO.getAttributesAsMap(keys);
        SessionInfo sessionInfo = new SessionInfo();
        if (MapUtils.isEmpty(sessionMap)) {
            return sessionInfo;
        }
        sessionInfo.setTenantId(sessionMap.get("tenantId"));
        sessionInfo.setSandboxId(sessionMap.get("sandboxId"));
        sessionInfo.setOrgId(sessionMap.get("orgId"));
        sessionInfo.setUserId(sessionMap.get("userId"));
        sessionInfo.setUserName(sessionMap.get("userName"));
        sessionInfo.setUserOpenId(sessionMap.get("userOpenId"));
        sessionInfo.setUserType(sessionMap.get("userType"));
        sessionInfo.setYzjAppId(sessionMap.get("yzjAppId"));
        sessionInfo.setYzjAppTicket(sessionMap.get("yzjAppTicket"));
        sessionInfo.setLanguage(sessionMap.get("language"));
        sessionInfo.setUid(sessionMap.get("uid"));
        // The accCompanyId attribute goes to setAccCompany, whose name differs from the key.
        sessionInfo.setAccCompany(sessionMap.get("accCompanyId"));
        sessionInfo.setAccountId(sessionMap.get("accountId"));
        String client = sessionMap.get("client");
        sessionInfo.setClient(client);
        // The third-party app id and number are copied only when client equals "api" ignoring
        // case. For any other client, or a null one, they stay unset even if the session holds
        // them.
        if ("api".equalsIgnoreCase(client)) {
            sessionInfo.setApi3rdAppId(sessionMap.get("api3rdAppId"));
            sessionInfo.setApi3rdAppNum(sessionMap.get("api3rdAppNum"));
        }

        sessionInfo.setLoginOrg(sessionMap.get("loginOrg"));
        sessionInfo.setBizPartnerId(sessionMap.get("bizPartnerId"));
        sessionInfo.setKdCsrfToken(sessionMap.get("kdCsrfToken"));
        sessionInfo.setLoginIP(sessionMap.get("loginIP"));
        return sessionInfo;
    }

    /**
     * Maps numeric client type codes to labels, matching the values 1, 2, 3 and 99 documented on
     * qaPolling's clientType parameter.
     */
    enum ClientType {
        WEBCHAT(1, "web"),
        IDEA(2, "IDEA"),
        VSCODE(3, "VSCODE"),
        OTHER(99, "other");
        private Integer code;
        private String desc;

        private ClientType(Integer code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public Integer getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * Failure codes returned by the endpoints; each code string mirrors an ApiErrorCode
     * annotation, and desc holds a short English label.
     */
    enum ErrorCode {
        PARAMS_ERROR("100", "param error"), AUTH_ERROR("200", "auth error"),
        USER_ERROR("300", "user error"),LIMITTOKEN_ERROR("400", "quota error");
        private String code;
        private String desc;

        private ErrorCode(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }
}
