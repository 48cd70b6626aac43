/*
 * Static logging hub for the GUI. It holds an HTMLPane and a progress bar, which init calls
 * install, and every write method appends a small HTML fragment to the pane on the Swing event
 * thread, then moves the caret to the end. While the pane is null, messages are dropped silently.
 * startProgressMessageFromC starts a Timer that runs a LogScheduler with the current pane and
 * project, so both init calls should come first. stopProgressMessageFromC cancels that timer.
 */
package galreto;

import bilib.commons.components.HTMLPane;

import galreto.gui.WalkBar;
import galreto.project.Project;

import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

public class Log {
	static public WalkBar status  = null;
	static public HTMLPane info = null;
	/**
	 * Used only to hand to LogScheduler when polling starts.
	 */
	private static Project project;
	private static Timer timer;

	static public void init(WalkBar status, Project project) {
		Log.status = status;
		Log.project = project;
	}

	/**
	 * A no-op until init(WalkBar, Project) has supplied a non-null status.
	 */
	static public void progress(String msg, double value) {
		if (status != null) status.progress(msg, value);
	}

	static public void init(HTMLPane info) {
		Log.info = info;
	}

	// Polls the log file written by the native code and forwards its lines
	static public void startProgressMessageFromC() {
		timer = new Timer();
		TimerTask task = new LogScheduler(info, timer,project);
		// First run after 100 ms, then every 500 ms until cancelled here or by the scheduler.
		timer.schedule(task, 100, 500);
	}

	/**
	 * The null check and reset make repeated calls harmless.
	 */
	static public void stopProgressMessageFromC() {
    	if (timer!=null) {
    		timer.cancel();
    		timer.purge();
    		timer = null;
    	}
	}

    /**
     * invokeLater makes this callable from any thread. The null check on info happens when the
     * task runs, not when write is called.
     */
    static public void write(final String message) {
        SwingUtilities.invokeLater(	new Runnable() {
        	public void run() {
                if (info != null) {
                	info.append("p", message);
                	info.setCaretPosition(info.getDocument().getLength());
                }
        	}
        });
    }

    /**
     * Only the exception's toString text is shown, in red; no stack trace is written.
     */
    static public void writeException(final Exception exception) {
        SwingUtilities.invokeLater(	new Runnable() {
        	public void run() {
        		String msg = exception.toString();
                if (info != null) {
                	info.append("<p></p><p><span style=\"color:red\">" + msg + "</span></p>");
                	info.setCaretPosition(info.getDocument().getLength());
                }
        	}
        });
    }
    
    static public void writeTitle(final String message) {
        SwingUtilities.invokeLater(	new Runnable() {
        	public void run() {
                if (info != null) {
                    info.append("<b>" + message + "</b> <br/>");
                    info.setCaretPosition(info.getDocument().getLength());
                }
        	}
        });
    }

    static public void writeCenterTitle(final String message) {
        SwingUtilities.invokeLater(	new Runnable() {
        	public void run() {
                if (info != null) {
                    info.append("<center> <b>" + message + "</b> </center>");
                    info.setCaretPosition(info.getDocument().getLength());
                }
        	}
        });
    }
 
    static public void writeList1(final String message) {
        SwingUtilities.invokeLater(	new Runnable() {
        	public void run() {
                if (info != null) {
                    info.append("<em> &nbsp;" + message + "</em> <br />" );
                    info.setCaretPosition(info.getDocument().getLength());
                }
        	}
        });
    }
    
    /**
     * The verbosity test happens on the calling thread. Messages are dropped unless Params.verbose
     * is exactly 1.
     */
    static public void writeList2(final String message) {
    	if (Params.verbose == 1) {
	        SwingUtilities.invokeLater(	new Runnable() {
	        	public void run() {
	                if (info != null) {
	                	info.append("p",  "&nbsp;&nbsp;&nbsp;&nbsp;- "+ message);
	                	info.setCaretPosition(info.getDocument().getLength());
	                }
	        	}
	        });
    	}
    }
    
    static public void writeError(final String message) {
        SwingUtilities.invokeLater(	new Runnable() {
        	public void run() {
                if (info != null) {
                    info.append("<span style=\"color : red \"> &nbsp; Error: </span> <em>"  + message + "</em>  <br />" );
                    info.setCaretPosition(info.getDocument().getLength());
                }
        	}
        });
    }

    static public void writeWarning(final String message) {
        SwingUtilities.invokeLater(	new Runnable() {
        	public void run() {
                if (info != null) {
                    info.append("<span style=\"color : orange \"> &nbsp; Warning: </span> <em>"  + message + "</em>  <br />" );
                    info.setCaretPosition(info.getDocument().getLength());
                }
        	}
        });
    }
    
    static public void writeOutput(final String message) {
        SwingUtilities.invokeLater(	new Runnable() {
        	public void run() {
                if (info != null) {
                    info.append("<span style=\"color : blue\"> <em>&nbsp;"+ message + "</em> </span> <br />");
                    info.setCaretPosition(info.getDocument().getLength());
                }
        	}
        });
    }

    /**
     * Also posted to the event thread, so it stays ordered after writes queued earlier.
     */
    static public void clear() {
        SwingUtilities.invokeLater(	new Runnable() {
        	public void run() {
                if (info != null) {
                    info.clear();
                    info.setCaretPosition(info.getDocument().getLength());
                }
        	}
        });
    }
}
