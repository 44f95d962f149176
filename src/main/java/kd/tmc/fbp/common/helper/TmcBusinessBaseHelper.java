package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Exchange rates, read from the host data bd_exrate (org, currency, tocurrency, effectdate, rate:
 * one unit of currency in tocurrency, kept by an org from its effective date on).
 */
public class TmcBusinessBaseHelper {

    /**
     * A row per given currency: tarcurrency (that currency) and rate (the latest rate from it into
     * tarCurrencyId kept for the org and effective on or before date; 1 for the same currency); no
     * row where no rate is kept. orgQueryWay: orgId is the current org (true) or the org view's top
     * org (false); the rate is looked up for that org either way.
     */
    public static DataSet getExChangeDataSet(List<Long> currencyIds, Long tarCurrencyId, long orgId, Date date, boolean orgQueryWay) {
        String algoKey = TmcBusinessBaseHelper.class.getName();
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(
                new RowMeta(new String[]{"tarcurrency", "rate"}, new DataType[]{DataType.LongType, DataType.BigDecimalType}));
        for (Long currencyId : currencyIds) {
            BigDecimal rate = tarCurrencyId.equals(currencyId) ? BigDecimal.ONE : null;
            if (rate == null) {
                QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("currency", "=", currencyId),
                        new QFilter("tocurrency", "=", tarCurrencyId), new QFilter("effectdate", "<=", date)};
                for (Row row : QueryServiceHelper.queryDataSet(algoKey, "bd_exrate", "rate", filters, "effectdate")) {
                    rate = (BigDecimal) row.get("rate");
                }
            }
            if (rate != null) {
                builder.append(new Object[]{currencyId, rate});
            }
        }
        return builder.build();
    }
}
