package com.lorretix.e_medicinepatient.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorretix.e_medicinepatient.models.MaskerUsage;
import com.lorretix.e_medicinepatient.models.MaskerUsageDao;
import com.lorretix.e_medicinepatient.utils.Utils;

import java.util.List;

/**
 * Started by the masking screen. When the app is swiped away while masking runs, the screen gets
 * no onDestroy, so the usage rows it left open are closed here with the current time.
 */
public class AppService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Utils utils = new Utils();
        MaskerUsageDao maskerUsageDao = utils.getDaoSession(getApplication()).getMaskerUsageDao();
        List<MaskerUsage> openUsages = maskerUsageDao.queryBuilder().where(MaskerUsageDao.Properties.End_date_time.isNull()).list();
        String endDateTime = utils.convertDatetoString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        for (MaskerUsage maskerUsage : openUsages)
        {
            maskerUsage.setEnd_date_time(endDateTime);
        }
        maskerUsageDao.updateInTx(openUsages);
        stopSelf();
    }
}
