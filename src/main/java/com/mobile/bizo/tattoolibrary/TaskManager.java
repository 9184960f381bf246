/*
 * Runs Loadable tasks one at a time from a first-in, first-out queue and shows a progress dialog
 * for the running task. enqueueTask appends an entry and starts it if nothing is running. The
 * manager registers itself as the task's callback and forwards progress to the dialog. When a task
 * finishes, the manager removes the head entry, passes the result and that entry's user data to
 * the outer listener, then starts the next task. A non-null currentTask marks a running task, and
 * the running entry stays at the head of the queue until onLoaded removes it.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.LinkedList;

public class TaskManager implements LoadCallback {
	
	/**
	 * The dialog's maximum, so reported progress runs from 0 to 10000; for example, 5000 fills
	 * half the bar.
	 */
	public static final int MAX_PROGRESS = 10000;

    private static class TaskEntry {
        private Loadable task;
        private boolean showDialog;
        private boolean cancelable;
        private Object data;

        public TaskEntry(Loadable task, boolean showDialog, boolean cancelable, Object data) {
            this.task = task;
            this.showDialog = showDialog;
            this.cancelable = cancelable;
            this.data = data;
        }

        public Loadable getTask() {
            return task;
        }

        public Object getData() {
            return data;
        }

        public boolean shouldShowDialog() {
            return showDialog;
        }

        public boolean isCancelable() {
            return cancelable;
        }
    }
	
	/**
	 * When null, no dialog can be cancelled. Otherwise, cancelling the dialog cancels the current
	 * task as an AsyncTask and then runs this action.
	 */
	private Runnable cancelAction;
	
	private LoadCallback listener;
	
	private Dialog dialog;

	private Loadable currentTask;

	private LinkedList<TaskEntry> taskQueue;
	
	public TaskManager(Context context, LoadCallback loadListener, Runnable cancelAction) {
        taskQueue = new LinkedList<TaskEntry>();
		this.listener = loadListener;
		
		this.cancelAction = cancelAction;
		
		// This first dialog mainly supplies a context. startNextTask replaces it for each task and
		// reuses its context.
		this.dialog = createProgressDialog(context, true);
	}
	
	public TaskManager(Context context, LoadCallback loadListener) {
		this(context, loadListener, null);
	}
	
	/**
	 * Returns false when the dialog has no window yet, in which case nothing changes.
	 */
	private boolean setDimBehind(boolean dim) {
		Window window = dialog.getWindow();
		
		if(window != null) {
			if(dim) {
				window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
			
			return true;
		} else {
			return false;
		}
	}

    /**
     * The dialog is rebuilt for each task, reusing the previous dialog's context. It is not shown
     * here; the first onProgress call shows it.
     */
    private boolean startNextTask() {
        if (taskQueue.isEmpty() || isTaskRunning()) {
            return false;
        }
        TaskEntry next = taskQueue.getFirst();
        currentTask = next.getTask();
        dismissDialog();
        // A showDialog value of true gives a dimmed spinner. A value of false gives an undimmed
        // horizontal bar, which still appears once progress arrives.
        dialog = createProgressDialog(dialog.getContext(), next.shouldShowDialog());
        // An entry submitted as not cancelable keeps its dialog up even with a cancelAction.
        dialog.setCancelable(cancelAction != null && next.isCancelable());
        // The task must report to this manager so that onLoaded can advance the queue.
        currentTask.setCallback(this);
        setDimBehind(next.shouldShowDialog());
        currentTask.start();
        return true;
    }
	
	@Override
	public synchronized void onLoaded(Loadable task, CachedEntry data, Object userData) {
		try {
			dialog.dismiss();
		} catch (Throwable e) {}

        TaskEntry taskEntry = taskQueue.removeFirst();
        currentTask = null;
		listener.onLoaded(task, data, taskEntry.getData());
        startNextTask();
	}

	/**
	 * Takes progress and message updates. The dialog is shown on the first call, and any
	 * failure to show it is logged.
	 */
	@Override
	public void onProgress(String message, Integer progress) {
		// A null message or null progress leaves that part of the dialog unchanged, which is how
		// showMessage updates only the text.
		if(dialog instanceof ProgressDialog) {
			ProgressDialog pdialog = (ProgressDialog) dialog;
			
			if(message != null) {
				pdialog.setMessage(message);
			}
			
			if(progress != null) {
				pdialog.setProgress(progress);
			}
		}
		
		if(!dialog.isShowing()) {
			try {
				dialog.show();
			} catch (Throwable t) {
				Log.e("TaskManager", "Cannot show ProgressDialog: "+t.getMessage());
			}
		}
	}
	
	protected Dialog createProgressDialog(Context context, boolean showDialog) {
		final boolean cancelable = cancelAction != null;
		
		ProgressDialog m_Dialog = new ProgressDialog(context);
		m_Dialog.setProgressStyle(showDialog ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
		m_Dialog.setMax(MAX_PROGRESS);
		m_Dialog.setProgress(0);
		// Null hides the numeric "current/max" text beside the bar.
		m_Dialog.setProgressNumberFormat(null);
		m_Dialog.setCancelable(cancelable);
		m_Dialog.setCanceledOnTouchOutside(false);
		if(cancelable) {
			m_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
					    // This assumes the running task is an AsyncTask. A different type, or no
					    // running task, makes the cast fail; the failure is logged and
					    // cancelAction still runs. cancel(false) does not interrupt a background
					    // step that is already running.
					    AsyncTask cancelableTask = (AsyncTask) currentTask;
                        cancelableTask.cancel(false);
                    } catch (Throwable e) {
                        Log.e("TaskManager", "Cancelling current task has failed", e);
                    }
					cancelAction.run();
				}
			});
		}
		
		return m_Dialog;
	}
	
	protected void dismissDialog() {
		try {
			dialog.dismiss();
		} catch (Throwable e) {}
	}

	public Loadable getCurrentTask() {
		return currentTask;
	}

    /**
     * Reattaches a task, for example one returned by detachTask, so that its callbacks reach this
     * manager again. currentTask and the queue are left unchanged.
     */
    public void bindTask(Loadable task) {
        if (task != null) {
            task.setCallback(this);
        }
    }
	
	public boolean isTaskRunning() {
		return currentTask != null;
	}

	public void hideDialog() {
		dismissDialog();
	}

    public void showMessage(String message) {
        onProgress(message, null);
    }

	/**
	 * Stops callbacks from reaching this manager but keeps the task as currentTask. The queue
	 * stays blocked until the task is bound again and finishes.
	 */
	public Object detachTask() {
		if(currentTask != null) {
		    currentTask.setCallback(null);
		}
		return currentTask;
	}

    /**
     * Queues a task with a spinner dialog that can be cancelled whenever a cancelAction was given.
     */
    public synchronized void submitTask(Loadable task, Object data) {
        submitTaskWithDialog(task, true, data);
    }

    public synchronized void submitTaskWithDialog(Loadable task, boolean showDialog, Object data) {
        enqueueTask(task, showDialog, true, data);
    }

    public synchronized void enqueueTask(Loadable task, boolean showDialog, boolean cancelable, Object data) {
        TaskEntry taskEntry = new TaskEntry(task, showDialog, cancelable, data);
        taskQueue.add(taskEntry);
        startNextTask();
    }
}
