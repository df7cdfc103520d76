package cn.dradaria.framework.datatest;

import cn.dradaria.framework.core.BaseService;

import org.springframework.stereotype.Service;

@Service
public class DataOtherService extends BaseService<DataItem> {
}
