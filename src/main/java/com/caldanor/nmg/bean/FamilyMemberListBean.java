package com.caldanor.nmg.bean;

import java.util.List;

// Same JSON as BaseResult<List<FamilyMemberBean>>; HealthCodeFragment observes it as that type
public class FamilyMemberListBean extends BaseResult<List<FamilyMemberBean>> {
}
