/*
 * Holds the remote method names the app sends requests with, the host constants, and one accessor
 * for the request host. Each METHOD_ string is passed as the method argument together with a host
 * URL. CitySyncHelper.syncCityDict shows the pattern: it passes getMopHostUrl() and
 * METHOD_SYNC_CITY_LIST to RequestUtils.createRequest. The host is read from preferences on every
 * call, so a newly saved request URL is used by the next request without a restart.
 */
package com.bratavik.hyr.manager.common;

import com.bratavik.hyr.manager.HyrApplication;
import com.bratavik.hyr.manager.common.utils.PrefUtils;

/**
 * Only static constants and one static method; the class keeps no state of its own.
 */
public class Urls {
  /**
   * Default host returned by getMopHostUrl while no request URL has been saved in preferences.
   */
  public final static String BASE_HYR_MOBILE_URL = "http://test.api.example/api.php";
  public final static String BASE_MOP_URL = "http://rest.service.example/rest/service.php";
  // Mop Rest
  // user
  public static final String METHOD_LOGSTATUS = "mop.userlog.receiveLogStatus";
  /**
   * Method names under the mop. prefix, for upgrade and config lookups, log status and error log
   * upload. The server must know each string exactly as written; nothing here checks them.
   */
  public static final String METHOD_GET_UPGRADE_BY_ID = "mop.applicationinfo.getUpgradeByID";
  public static final String METHOD_GET_CONFIG_BY_ID = "mop.applicationinfo.getConfigByID";
  // errorlog
  public static final String METHOD_ERRORLOG_UPLOAD = "mop.errorlog.uploaderrorlog";

  // hyr
  public static final String METHOD_TRUCK_TOTAL = "hyr.mobile.countSelfTeamTruck";
  /**
   * Truck counts per team and truck location queries: current position and track history.
   */
  public static final String METHOD_TRUCK_TEAM = "hyr.mobile.truckCountByTeam";
  public static final String METHOD_TRUCK_TRACK_CURRENT = "hyr.mobile.locationCurrent";
  public static final String METHOD_TRUCK_TRACK = "hyr.mobile.locationGetTrack";

  /**
   * Organisation lookup, captcha, and account creation, completion and profile editing.
   */
  public static final String METHOD_GET_ORGCODE = "hyr.mobile.getOrgInfo";
  public static final String METHOD_CAPTCHA_CREATE = "hyr.mobile.captchaCreate";
  public static final String METHOD_USER_CREATE = "hyr.mobile.userCreate";
  public static final String METHOD_USER_COMPLETE = "hyr.mobile.userHyrWizard";
  public static final String METHOD_USER_EDIT = "hyr.mobile.userDoEditEnterpriseProfile";
  public static final String METHOD_USER_RELATION_SHOW = "hyr.mobile.userDoEditEnterpriseRelationShow";

  /**
   * Scan-by-code lookup, and the team join and sharing actions for trucks.
   */
  public static final String METHOD_SCAN_BY_CODE = "hyr.mobile.scanByCode";
  public static final String METHOD_TRUCK_JOIN_REJECT = "hyr.mobile.truckJoinTeamReject";
  public static final String METHOD_TRUCK_JOIN_AGREE = "hyr.mobile.truckJoinTeamAgree";
  public static final String METHOD_TRUCK_SHARE = "hyr.mobile.relationUpdateTeamShareType";

  /**
   * The relation lifecycle between organisations: list, show, apply, cancel, agree, reject,
   * favourite and push status.
   */
  public static final String METHOD_RELATION_LIST = "hyr.mobile.relationList";
  public static final String METHOD_RELATION_APPLY_CANCEL = "hyr.mobile.relationApplyCancel";
  public static final String METHOD_RELATION_SHOW = "hyr.mobile.relationShow";
  public static final String METHOD_RELATION_APPLY = "hyr.mobile.relationApply";
  public static final String METHOD_RELATION_REJECT = "hyr.mobile.relationReject";
  public static final String METHOD_RELATION_CANCEL = "hyr.mobile.relationCancel";
  public static final String METHOD_RELATION_AGREE = "hyr.mobile.relationAgree";
  public static final String METHOD_RELATION_FAVOURITE = "hyr.mobile.relationFavourite";
  public static final String METHOD_RELATION_SHIELD = "hyr.mobile.relationPushStatus";

  /**
   * Messages to one organisation or to several at once, and the message list from an organisation.
   */
  public static final String METHOD_RELATION_MESSAGE_LIST = "hyr.mobile.imessageListFromOrg";
  public static final String METHOD_RELATION_SEND_MESSAGE = "hyr.mobile.imessageSendToOrg";
  public static final String METHOD_RELATION_SEND_MESSAGES = "hyr.mobile.imessageSendToOrgs";

  public static final String METHOD_RELATION_RECOMMEND = "hyr.mobile.getGuessLikeRelation";

  public static final String METHOD_COMMENT_INFO = "hyr.mobile.getComments";
  public static final String METHOD_CREATE_COMMENT = "hyr.mobile.createComment";
  public static final String METHOD_DELETE_COMMENT = "hyr.mobile.deleteComment";

  public static final String METHOD_TASK_IMAGE = "hyr.mobile.taskImages";
  public static final String METHOD_TASK_SHOW = "hyr.mobile.taskShow";
  public static final String METHOD_TASK_LIST = "hyr.mobile.taskList";
  /**
   * Holds the same value as METHOD_TASK_LIST, so a request built with either constant names the
   * same remote method.
   */
  public static final String METHOD_TASK_LIST_BID = "hyr.mobile.taskList";
  public static final String METHOD_TASK_CARRIER = "hyr.mobile.exchangeCarrierTruckToTask";
  public static final String METHOD_TASK_SHIPPER = "hyr.mobile.exchangeShipperTruckToTask";
  public static final String METHOD_TASK_FINISH = "hyr.mobile.taskFinish";
  public static final String METHOD_TASK_TRUCK = "hyr.mobile.taskCarrierToTruck";
  /**
   * Task creation from a form, task images, details, finishing, and moving trucks between carriers
   * and tasks.
   */
  public static final String METHOD_TASK_NORMAL = "hyr.mobile.taskCreateByForm";

  // exchange
  public static final String METHOD_EXCHANGE_CREATE = "hyr.mobile.exchangeCreate";
  /**
   * Exchange listing, quoting, winning bid marking, last quote price and exchange detail.
   */
  public static final String METHOD_EXCHANGE_LIST = "hyr.mobile.exchangeList";
  public static final String METHOD_EXCHANGE_HISTORY = "hyr.mobile.exchangeQuoteList";
  public static final String METHOD_EXCHANGE_QUOTE = "hyr.mobile.exchangeQuoteCreate";
  public static final String METHOD_EXCHANGE_CHOOSE = "hyr.mobile.exchangeMarkWinBid";
  public static final String METHOD_EXCHANGE_QUOTE_LAST = "hyr.mobile.exchangeLastQuotePriceInfo";
  public static final String METHOD_EXCHANGE_DETAIL = "hyr.mobile.exchangeShow";

  // system
  public static final String METHOD_SYNC_DICT_LIST = "hyr.mobile.sysDictList";
  /**
   * Used by CitySyncHelper.syncCityDict, which sends the last saved updatetime along with it.
   */
  public static final String METHOD_SYNC_CITY_LIST = "hyr.mobile.cityList";

  // messages
  public static final String METHOD_MESSAGE_FROM_ORG_LIST = "hyr.mobile.messageFromOrgList";
  public static final String METHOD_MESSAGE_CREATE = "hyr.mobile.messageCreate";

  // push
  public static final String METHOD_PUSH_REGISTER = "hyr.mobile.pushDeviceTokenRegister";
  /**
   * Registers or cancels the device token used for push delivery.
   */
  public static final String METHOD_PUSH_CANCEL = "hyr.mobile.pushDeviceTokenCancel";
  
  //market
  public static final String METHOD_COOPERATE_LIST = "hyr.mobile.getProjectCooperations";
  /**
   * Market lists and creation calls for project cooperation, back capacity and tender posts.
   */
  public static final String METHOD_CREATE_COOPERATE = "hyr.mobile.createProjectCooperation";
  public static final String METHOD_CAPACITY_LIST = "hyr.mobile.getBackCapacities";
  public static final String METHOD_CREATE_CAPACITY = "hyr.mobile.createBackCapacity";
  public static final String METHOD_TENDER_LIST = "hyr.mobile.getTenderPosts";
  public static final String METHOD_CREATE_TENDER = "hyr.mobile.createTenderPost";

  /**
   * Ends with an empty orgcode query value, so the URL is complete only after an org code is
   * appended to it.
   */
  public static final String URL_CAPTURE_IMG = "http://card.page.example/card/manager.html?orgcode=";
  /**
   * Reads key_app_requesturl from the hyr_manager preferences through the application context. If
   * nothing is saved, it falls back to BASE_HYR_MOBILE_URL; BASE_MOP_URL is never consulted.
   * HyrApplication.getApplication() must already return the running application when this is
   * called.
   */
  public static final String getMopHostUrl (){
    return PrefUtils.getStringPreference(HyrApplication.getApplication().getApplicationContext(), "hyr_manager", "key_app_requesturl", BASE_HYR_MOBILE_URL);
 }


  
}
