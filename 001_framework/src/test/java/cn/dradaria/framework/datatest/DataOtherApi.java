/*
 * A sub-interface of the generic Service for DataItem; DataItemService saves through it.
 */
package cn.dradaria.framework.datatest;

import cn.dradaria.framework.core.Service;

public interface DataOtherApi extends Service<DataItem> {
}
