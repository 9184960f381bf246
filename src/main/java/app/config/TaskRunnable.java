package app.config;

import android.app.job.JobParameters;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

import app.function.Callback;

import org.acra.ACRA;
import org.acra.builder.ReportBuilder;
import org.acra.collector.Collector;
import org.acra.config.CoreConfiguration;
import org.acra.data.CrashReportData;
import org.acra.data.CrashReportDataFactory;
import org.acra.sender.JobSenderService;
import org.acra.sender.SendingConductor;

import java.lang.reflect.Field;

/**
 * The field casts must match kind: each case reads all four fields as different types.
 */
public final class TaskRunnable implements Runnable {
    // Selects which of the captured calls this runnable performs
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public TaskRunnable(Object obj, Object obj2, Object obj3, Object obj4, int kind) {
        this.kind = kind;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SurveyUseCase useCase = (SurveyUseCase) this.first;
                Object param = this.second;
                TaskExecutor taskExecutor = (TaskExecutor) this.third;
                Callback block = (Callback) this.fourth;
                // The use case runs on the current worker thread; only the callback is posted to
                // the runner's handler.
                StepResult futureResult = useCase.execute(param);
                taskExecutor.runner.mainHandler.post(new ResultDeliveryTask(block, futureResult, 7));
                return;
            case 1:
                // Kinds 1 and 2 do the library's own steps with the four captured values: one
                // collector's share of a crash report, as the factory runs it (the factory keeps its
                // context and configuration private), and a send job.
                try {
                    Field context = CrashReportDataFactory.class.getDeclaredField("context");
                    Field config = CrashReportDataFactory.class.getDeclaredField("config");
                    context.setAccessible(true);
                    config.setAccessible(true);
                    ((Collector) this.second).collect((Context) context.get(this.first), (CoreConfiguration) config.get(this.first),
                            (ReportBuilder) this.third, (CrashReportData) this.fourth);
                } catch (Exception e) {
                    // As in the factory, a failing collector is logged and does not stop the report.
                    ACRA.log.e(ACRA.LOG_TAG, "Error in collector " + this.second.getClass().getSimpleName(), e);
                }
                return;
            default:
                JobSenderService service = (JobSenderService) this.first;
                new SendingConductor(service, (CoreConfiguration) this.second).sendReports(false, new Bundle((PersistableBundle) this.third));
                service.jobFinished((JobParameters) this.fourth, false);
                return;
        }
    }
}
