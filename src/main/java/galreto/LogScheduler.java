package galreto;

import bilib.commons.components.HTMLPane;

import galreto.project.Project;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer task that rereads the whole LogC.txt under project.pathUtils on every tick and forwards
 * its lines to Log.
 */
public class LogScheduler extends TimerTask {
	private HTMLPane info;
	private Timer timer;
	private ArrayList<String> old = new ArrayList<String>();
	private Project project;
	public LogScheduler(HTMLPane info, Timer timer, Project project) {
		this.info  = info;
		this.timer = timer;
		this.project = project;
		try {
			// The file is emptied when the task is created, so lines from an earlier run are not
			// replayed.
			FileWriter myWriter = new FileWriter(project.pathUtils + "LogC.txt");
			myWriter.write("");
			myWriter.close();
		}
			 catch (Exception e) {Log.writeError("Can't write in LogC.txt " + project.pathUtils + "LogC.txt");}

	}


	@Override
	public void run() {
		// With no pane, every tick is a no-op.
		if (info == null) return;
		try {
	        Scanner myReader = new Scanner(new File(project.pathUtils + "LogC.txt"));
	        for (int i = 0; myReader.hasNextLine(); i++) {
	            String data = myReader.nextLine();
				 // A line is skipped when it equals the line forwarded at the same place on an
				 // earlier tick, or is exactly "end".
				 if (!data.equals(i < old.size() ? old.get(i) : null) && !data.equals("end")) {

					 // The first character must be a digit: 1 and 2 select the list level, and the
					 // text starts at index 2. Any other digit is ignored but is still kept in old. A
					 // non-digit or a too-short line throws and ends this tick's read.
					 if (Integer.parseInt(data.substring(0, 1)) == 1 )  {
					 Log.writeList1(data.substring(2));
					 }else if (Integer.parseInt(data.substring(0, 1)) == 2 ){
					 Log.writeList2(data.substring(2));
					 }
					 if (i < old.size()) old.set(i, data); else old.add(data);
				 }

			 // Unlike the exact test above, the stop test trims and ignores case.
			 if (data.toLowerCase().trim().equals("end")) {
				 if (timer!=null) {
					 timer.cancel();
					 timer.purge();
					 timer = null;
				 }
			 }
	        }

	        myReader.close();
		}
		catch(Exception ex){
			System.out.println(ex);
		}
	}
}
