package com.bratavik.hyr.manager.tender.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;

/**
 * 招标信息，字段与项目合作相同，单独缓存
 */
@Table(name = "hyr_tender")
public class TenderInfo extends CooperateInfo {
}
