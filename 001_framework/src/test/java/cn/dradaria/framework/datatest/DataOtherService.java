package cn.dradaria.framework.datatest;

import cn.dradaria.framework.core.BaseService;

import java.io.Serializable;

import org.springframework.stereotype.Service;

@Service
public class DataOtherService extends BaseService<DataItem> implements DataOtherApi {

	// a narrower return type than Service's, so javac adds a bridge get; this one also writes
	@Override
	public DataItem get(Serializable key) {
		DataItem item = super.get(key);
		item.setQty(item.getQty() + 1);
		update(item);
		return item;
	}
}
