package cn.sg.model.physical;

import java.io.Serializable;

/**
 * Stand-in for the physical model library's wrapper, the form in which a container is stored in
 * the grid.
 */
public class PModelContainerWapper implements Serializable {
	private static final long serialVersionUID = 1L;

	private final PModelContainer container;

	public PModelContainerWapper(PModelContainer container) {
		this.container = container;
	}

	public PModelContainer getContainer() {
		return container;
	}
}
