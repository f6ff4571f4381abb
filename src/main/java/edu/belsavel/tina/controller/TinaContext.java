package edu.belsavel.tina.controller;

import edu.belsavel.tina.model.TinaDocumentElement;

import java.util.ArrayList;
import java.util.List;

/**
 ** The document context: the selected document elements, the lead element first, and the
 **  listeners told of each change.
 **/
public class TinaContext
{
    private final List<TinaContextListener> fListeners = new ArrayList<>();
    private final List<TinaDocumentElement> fElements = new ArrayList<>();

    public void addContextListener(TinaContextListener listener)
    {
        fListeners.add(listener);
    }

    public void removeContextListener(TinaContextListener listener)
    {
        fListeners.remove(listener);
    }

    public List<TinaDocumentElement> getInferredDocumentElements()
    {
        // A copy, so callers cannot change the selection without listeners being told.
        return new ArrayList<>(fElements);
    }

    /**
     ** Selects these elements, in this order: the first one leads.
     **/
    public void setInferredDocumentElements(List<? extends TinaDocumentElement> elements)
    {
        // Listeners are told even when the new selection equals the old.
        fElements.clear();
        fElements.addAll(elements);
        fireContextChanged();
    }

    public void setLeadDocumentElement(TinaDocumentElement element)
    {
        // Removing first moves an already selected element to the front instead of listing it
        // twice.
        fElements.remove(element);
        fElements.add(0, element);
        fireContextChanged();
    }

    private void fireContextChanged()
    {
        // Iterating a copy lets a listener add or remove listeners while being told.
        for (TinaContextListener listener : new ArrayList<>(fListeners)) listener.contextChanged();
    }
}
