package kd.bos.metadata.deploy;

/**
 * Stand-in for the host platform: one file of a deployment.
 */
public class DeployFile {

	private final String fileName;

	public DeployFile(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
