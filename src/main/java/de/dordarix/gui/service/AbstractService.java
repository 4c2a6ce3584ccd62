package de.dordarix.gui.service;

import javafx.concurrent.Service;

/**
 * Base of the program's one-shot services. Subclasses supply only createTask, plus restart
 * overloads of their own that store the arguments and then call restart().
 */
public abstract class AbstractService<T> extends Service<T> {
}
