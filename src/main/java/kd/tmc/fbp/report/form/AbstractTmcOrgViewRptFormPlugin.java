/*
 * Restricts a report's organization filter to organizations the current user is authorized for, in
 * one of two modes chosen by the filter_queryway value: directly by organization, or through an
 * organization view. The model's filter_queryway value drives which field is shown and cleared,
 * how the lookup list is filtered in beforeF7Select, and which checks verifyQuery runs. Subclasses
 * supply the two field names, and both must be basedata lookups on the report filter form. Just
 * before the query runs, the selected organizations' primary keys are copied into the query filter
 * item.
 */
package kd.tmc.fbp.report.form;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *
 * TMC组织视图报表抽象基类
 *
 */
public abstract class AbstractTmcOrgViewRptFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	/**
	 * Records the view, authorized and intersected organization id lists while the organization
	 * lookup is being filtered.
	 */
	private static final Log logger = LogFactory.getLog(AbstractTmcOrgViewRptFormPlugin.class);

	/**
	 * Registers this plugin on both lookup controls so beforeF7Select receives their selection
	 * events; the casts require that both subclass field names name BasedataEdit controls.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit org= this.getView().getControl(getFilterOrgField());
		org.addBeforeF7SelectListener(this);
		BasedataEdit orgView= this.getView().getControl(getFilterOrgViewField());
		orgView.addBeforeF7SelectListener(this);
	}

	/**
	 * The view field is hidden only when the query way equals the ORG value; any other value,
	 * including null, shows it.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//控制组织视图字段是否可见
		if(ReportOrgQueryWayEnum.ORG.getValue().equals(this.getModel().getValue("filter_queryway"))){
			this.getView().setVisible(Boolean.FALSE,getFilterOrgViewField());
		}else{
			this.getView().setVisible(Boolean.TRUE,getFilterOrgViewField());
		}
	}

	/**
	 * Changing the view clears the selected organizations, because they were filtered against the
	 * previous view and may not belong to the new one.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if("filter_queryway".equals(name)){
			this.setOrgPropVisible();
		} else if(getFilterOrgViewField().equals(name)){
			//修改清空组织视图后，需要清空组织字段值
			this.getModel().setValue(getFilterOrgField(), null);
		}
	}

	/**
	 * Adds permission filters to the lookup list before it opens, using the current user and the
	 * report's app and form ids together with the same fixed string that verifyQuery passes.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String propKey = event.getProperty().getName();
		Long userId = RequestContext.get().getCurrUserId();
		ReportShowParameter parameter = (ReportShowParameter)this.getView().getFormShowParameter();
		ListShowParameter sp = (ListShowParameter)event.getFormShowParameter();
		if(propKey.equals(getFilterOrgViewField())){
			//组织视图
			QFilter filter = TmcOrgDataHelper.getBankOrgViewQFilter(userId, parameter.getAppId(), parameter.getFormId(), "47150e89000000ac");
			// In view mode the view lookup lists only views returned by the helper's filter for
			// this user.
			sp.getListFilterParameter().getQFilters().add(filter);
		} else if(propKey.equals(getFilterOrgField())){
			//组织
			String queryWay = (String)this.getModel().getValue("filter_queryway");
			// In view mode the organization list is the intersection of the chosen view's
			// organizations and the user's authorized organizations.
			if(ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)){
				//选择组织视图，获取组织视图下拥有权限的组织
				if(TmcViewInputHelper.checkMustInput(this.getView(),this.getModel(),false,getFilterOrgViewField())){
					Long orgViewId = ((DynamicObject) (this.getModel().getValue(getFilterOrgViewField()))).getLong("id");
					List<Long> orgIds = TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId);
					logger.info("当前组织视图的所有组织:"+orgIds.toString());
					//当前用户有权限的所有组织
					List<Long> authorizedOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgFromCache(userId, parameter.getAppId(), parameter.getFormId(), "47150e89000000ac").stream().map(s -> s.getLong("id")).collect(Collectors.toList());
					logger.info("有权限的所有组织id:"+authorizedOrgIds.toString());
					// For example, view organizations [1, 2, 3] and authorized [2, 3, 4] leave [2,
					// 3]; an empty intersection still adds an "in" filter with an empty list.
					orgIds.retainAll(authorizedOrgIds);
					logger.info("视图中有权限的组织id:"+orgIds.toString());
					QFilter filter = new QFilter("id", "in", orgIds);
					sp.getListFilterParameter().getQFilters().add(filter);

					//设置组织视图方案编码自定义参数
					DynamicObject orgview = (DynamicObject) this.getModel().getValue(getFilterOrgViewField());
					if(EmptyUtil.isNoEmpty(orgview)){
						// Passes the view's number to the lookup page as a custom parameter.
						sp.setCustomParam("orgViewSchemeNumber",orgview.getString("number"));
					}
				}else{
					event.setCancel(true);
				}
			}else if(ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay)){
				//选择组织，获取有权限的组织
				QFilter filter = TmcOrgDataHelper.getAuthorizedBankOrgFilter(userId, parameter.getAppId(), parameter.getFormId(), "47150e89000000ac");
				// If the query way is neither ORG nor ORGVIEW, no filter is added.
				sp.getListFilterParameter().getQFilters().add(filter);
			}
		}
	}

	/**
	 * Returning false stops the query after a tip is shown, so these checks repeat the lookup
	 * restrictions for values that were set or became invalid after selection.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		if(!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false,"filter_queryway")){
			return false;
		}
		ReportShowParameter parameter = (ReportShowParameter)this.getView().getFormShowParameter();
		Long userId = RequestContext.get().getCurrUserId();
		if(ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(this.getModel().getValue("filter_queryway"))){
			BasedataProp basedataProp = (BasedataProp)this.getModel().getDataEntityType().getProperties().get(getFilterOrgViewField());
			String displayName = basedataProp.getDisplayName().getLocaleValue();
			DynamicObject orgView = (DynamicObject) this.getModel().getValue(getFilterOrgViewField());
			// An empty view blocks the query only when the view property is marked mandatory.
			if(basedataProp.isMustInput() && EmptyUtil.isEmpty(orgView)){
				this.getView().showTipNotification(ResManager.loadKDString("请选择%s。", "TmcTreeReportFormPlugin_0", "tmc-fbp-report", displayName));
				return false;
			}
			//查询拥有权限的组织视图
			List<Long> orgViewIdList = TmcOrgDataHelper.getAuthorizedBankOrgViewIds(userId, parameter.getAppId(), parameter.getFormId(), "47150e89000000ac");
			// An empty, optional view passes without any permission checks.
			if(EmptyUtil.isEmpty(orgView)){
				return true;
			}
			Long orgViewId = orgView.getLong("id");
			// The view must be among the user's authorized views, because it may have been chosen
			// before permissions changed.
			HashSet<Long> orgViewIdSet = new HashSet<>(orgViewIdList);
			//查询选择的视图是否有权限
			if(!orgViewIdSet.contains(orgViewId)){
				this.getView().showTipNotification(ResManager.loadKDString("无该组织视图权限，请重新选择。", "TmcTreeReportFormPlugin_1", "tmc-fbp-report"));
				return false;
			}
			//查询组织视图下所有组织
			Set<Long> orgIds = new HashSet<>(TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId));
			//有权限的组织
			Set<Long> authorizedOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgFromCache(userId, parameter.getAppId(), parameter.getFormId(), "47150e89000000ac").stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
			//视图中有权限的组织
			orgIds.retainAll(authorizedOrgIds);
			//所选组织为空，不校验
			DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue(getFilterOrgField());
			// An empty organization selection skips the check and passes.
			if(EmptyUtil.isNoEmpty(orgs)){
				//所选组织中是否所有组织都是视图中有权限的组织
				Set<Long> selectOrgIds = orgs.stream().map(v->v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
				// Every selected id must be in the intersection; for example, a selection of [2,
				// 5] against [2, 3] fails because of 5.
				if(!orgIds.containsAll(selectOrgIds)){
					this.getView().showTipNotification(ResManager.loadKDString("无所选资金组织权限或所选资金组织已不在视图中，请重新选择资金组织。", "TmcTreeReportFormPlugin_2", "tmc-fbp-report"));
					return false;
				}
			}
		}else{
			//获取有权限的组织
			Set<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgFromCache(userId, parameter.getAppId(), parameter.getFormId(), "47150e89000000ac").stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
			// Any query way other than ORGVIEW checks the selection only against the user's
			// authorized organizations.
			DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue(getFilterOrgField());
			if(EmptyUtil.isNoEmpty(orgs)){
				//所选组织中是否所有组织都是有权限的组织
				Set<Long> selectOrgIds = orgs.stream().map(v->v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
				if(!orgIds.containsAll(selectOrgIds)){
					this.getView().showTipNotification(ResManager.loadKDString("无所选资金组织权限，请重新选择。", "TmcTreeReportFormPlugin_3", "tmc-fbp-report"));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Runs after the base handling so the organization ids written by initToOrgIds are what reach
	 * the query.
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		this.initToOrgIds(queryParam);
	}

	/**
	 * 将所选组织id设置到查询过滤项中
	 */
	private void initToOrgIds(ReportQueryParam queryParam){
		DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue(getFilterOrgField());
		if(EmptyUtil.isNoEmpty(orgs)){
			// Collects primary key values rather than whole objects, because the filter item is
			// given plain ids.
			List orgIds = orgs.stream().map(v->v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
			// The query filter must already contain an item named by the organization field, and
			// an empty selection leaves that item unchanged.
			queryParam.getFilter().getFilterItem(getFilterOrgField()).setValue(orgIds);
		}
	}

	/**
	 * 控制组织视图字段的可见性，并清空对应字段值
	 */
	private void setOrgPropVisible(){
		// Clears the hidden field without firing a property-changed event, so clearing the view
		// here does not re-enter propertyChanged and wipe the organizations as well.
		if(ReportOrgQueryWayEnum.ORG.getValue().equals(this.getModel().getValue("filter_queryway"))){
			this.getView().setVisible(Boolean.FALSE, getFilterOrgViewField());
			TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(),this.getModel(),getFilterOrgViewField());
		}else{
			this.getView().setVisible(Boolean.TRUE, getFilterOrgViewField());
			TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(),this.getModel(),getFilterOrgField());
		}
	}

	/**
	 * 组织字段名
	 */
	protected abstract String getFilterOrgField();

	/**
	 * 组织视图字段名
	 */
	protected abstract String getFilterOrgViewField();
}
