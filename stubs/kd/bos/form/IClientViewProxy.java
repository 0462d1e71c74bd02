package kd.bos.form;

/**
 * Stand-in for the host platform: the channel that sends actions to the client.
 */
public interface IClientViewProxy {

	void addAction(String name, Object data);
}
