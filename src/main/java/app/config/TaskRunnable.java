package app.config;

import android.app.job.JobParameters;
import android.os.PersistableBundle;

import app.function.Callback;

import org.acra.builder.ReportBuilder;
import org.acra.collector.Collector;
import org.acra.config.CoreConfiguration;
import org.acra.data.CrashReportData;
import org.acra.data.CrashReportDataFactory;
import org.acra.sender.JobSenderService;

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
                Object apply = this.second;
                TaskExecutor taskExecutor = (TaskExecutor) this.third;
                Callback block = (Callback) this.fourth;
                // The use case runs on the current worker thread; only the callback is posted to
                // the runner's handler.
                Result2 futureResult = useCase.execute(apply);
                taskExecutor.runner.handler.post(new androidx.core.content.res.h_2(block, futureResult, 7));
                return;
            case 1:
                // Kinds 1 and 2 only pass the four captured values on to the library helpers.
                CrashReportDataFactory.a((CrashReportDataFactory) this.first, (Collector) this.second,
                        (ReportBuilder) this.third, (CrashReportData) this.fourth);
                return;
            default:
                JobSenderService.a((JobSenderService) this.first, (CoreConfiguration) this.second,
                        (PersistableBundle) this.third, (JobParameters) this.fourth);
                return;
        }
    }
}
