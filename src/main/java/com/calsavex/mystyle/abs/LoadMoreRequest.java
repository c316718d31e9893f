/*
 * Paging parameters: start is the offset of the first item, and count is the page size.
 */
package com.calsavex.mystyle.abs;

import com.calsavex.mystyle.common.Constants;

/**
 * 分页列表请求模型
 */
public class LoadMoreRequest extends FenteriaRequest {

    public int start; // 开始位置
    public int count = Constants.LIST_ONE_REQUEST_ITEMS_COUNT; // 请求的条目数

}
