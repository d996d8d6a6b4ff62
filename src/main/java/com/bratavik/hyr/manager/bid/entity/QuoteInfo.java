package com.bratavik.hyr.manager.bid.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;

/**
 * 报价，字段同BidInfo
 */
@Table(name = "hyr_quote")
public class QuoteInfo extends BidInfo {
}
