/*
 * Spring service for Note that adds nothing to BaseService. NoteController receives it through
 * @Resource.
 */
package example;

import cn.dradaria.framework.core.BaseService;

import org.springframework.stereotype.Service;

@Service
public class NoteService extends BaseService<Note> {

}
